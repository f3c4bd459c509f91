/*
 * Keeps the block screen in front of the blocked app. Every 500 ms, while
 * FSAccessibilityService.blockActive stays true, it relaunches AppWatchBlockActivity for the
 * package. When the pair marks the block as schedule-based, it adds the time-block window to the
 * launch. The loop ends only when blockActive reads false.
 */
package jp.jalnoren.familysmile.appwatch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import schedule.TimeBlockInfo;

final class BlockActivityLaunchThread extends Thread {
    final FSAccessibilityService service;

    private String packageName;

    /**
     * first is a Boolean telling whether the block comes from a time schedule; second is a
     * TimeBlockInfo that is read only in that case.
     */
    private Pair timeBlockInfo;

    public BlockActivityLaunchThread(FSAccessibilityService service, String pkg, Pair info) {
        this.service = service;
        packageName = pkg;
        timeBlockInfo = info;
    }

    @Override
    public final void run() {
        do {
            try {
                // Sleeping before the check puts the first launch half a second after start; an
                // interrupt only shortens that wait.
                Thread.sleep(500L);
            } catch (Exception ex) {}

            if (!FSAccessibilityService.blockActive) {
                return;
            }

            Intent intent = new Intent(service.getApplicationContext(), AppWatchBlockActivity.class);
            // NEW_TASK is needed to start an activity from a service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("pkg", packageName);
            if (((Boolean) timeBlockInfo.first).booleanValue()) {
                Bundle bundle = new Bundle();
                bundle.putInt("start_week", ((TimeBlockInfo)timeBlockInfo.second).startWeek);
                bundle.putInt("start_hour", ((TimeBlockInfo)timeBlockInfo.second).startHour);
                bundle.putInt("end_week", ((TimeBlockInfo)timeBlockInfo.second).endWeek);
                bundle.putInt("end_hour", ((TimeBlockInfo)timeBlockInfo.second).endHour);
                intent.putExtra("EXTRA_IN_TIME_BLOCK_MESSAGE", bundle);
            }
            service.startActivity(intent);
        } while (true);
    }
}
