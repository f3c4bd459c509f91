/*
 * IntentService that, for ACTION_NOTIFY_SCHEDULE_BLOCK, requires the application's license state
 * and server time base to pass, posts a block-start toast only while the screen is on and
 * unlocked, and then asks the application to reschedule. Intents that are null, have no action or
 * have another action are ignored.
 */
package jp.jalnoren.familysmile.timewatch;

import android.app.IntentService;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

import jp.jalnoren.familysmile.FamilySmile;

// ==========================================================================
public class ScheduleBlockStartNotificationService
extends IntentService {

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the service, which
     * Android does on the main thread, so the toast runs there and not on the IntentService
     * worker.
     */
    private Handler handler = new Handler();

    // ----------------------------------------------------------------------
    // コンストラクタ
    // ----------------------------------------------------------------------
    public
    ScheduleBlockStartNotificationService() {

        super("ScheduleBlockStartNotificationService");
    }

    // ----------------------------------------------------------------------
    // 処理
    // ----------------------------------------------------------------------
    @Override
    protected final void
    onHandleIntent(final Intent intent) {

        if (null == intent) {

            return;
        }

        final String str_action;

        str_action = intent.getAction();

        if (null == str_action) {

            return;
        }

        if ("ACTION_NOTIFY_SCHEDULE_BLOCK".equals(str_action)) {

            // Each early return also skips the reschedule at the end: a license state other than
            // 3, or a server time base of 0 or less, leaves this call scheduling nothing.
            if ((3) != ((FamilySmile) this.getApplicationContext()).getLicenseState()) {

                return;
            }

            if (0 >= ((FamilySmile) this.getApplicationContext()).getServerTimeBase()) {

                return;
            }

            // Screen state gates only the toast; the reschedule below runs whether or not it is
            // shown.
            final PowerManager      power_manager = (PowerManager)      this.getSystemService(POWER_SERVICE);

            final KeyguardManager   keyguard_manager = (KeyguardManager)  this.getSystemService(Context.KEYGUARD_SERVICE);

            // 画面が点灯していてロックされていない場合のみトーストを表示
            if ((power_manager.isScreenOn()) &&
                (!keyguard_manager.inKeyguardRestrictedInputMode())) {
                // The runnable receives the intent and this service and reads the message and
                // application context only when it runs.
                this.handler.post(new BlockStartToastRunnable(intent, this));
            }

            ((FamilySmile) this.getApplicationContext()).reschedule();
        }
    }
}
