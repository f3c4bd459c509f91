/*
 * Runnable that ScheduleBlockStartNotificationService posts to its Handler; it shows the intent's
 * message extra as a toast built according to the device API level.
 */
package jp.jalnoren.familysmile.timewatch;

import android.content.Intent;
import android.widget.Toast;

import support.DeviceUtils;

// --------------------------------------------------------------------------
// 時間帯制御によるブロック開始のトースト表示
// --------------------------------------------------------------------------
final class BlockStartToastRunnable
implements Runnable {

    final Intent intent;
    final ScheduleBlockStartNotificationService service;

    BlockStartToastRunnable(final Intent intent, final ScheduleBlockStartNotificationService service) {

        this.intent = intent;
        this.service = service;
    }

    @Override
    public final void
    run() {

        // A missing extra gives null, which passes unchanged to the toast builders; the level
        // checks run newest first, so API 31 and later get a plain long Toast, 30 gets
        // makeHtmlToast and older versions makeIconToast.
        final String            str_message = this.intent.getStringExtra("message");

        (DeviceUtils.isApi31OrLater()?
             Toast.makeText(this.service.getApplicationContext(), str_message, Toast.LENGTH_LONG):
             DeviceUtils.isApi30OrLater()?
                 DeviceUtils.makeHtmlToast(this.service.getApplicationContext(), str_message):
                 DeviceUtils.makeIconToast(this.service.getApplicationContext(), str_message)).show();
    }
}
