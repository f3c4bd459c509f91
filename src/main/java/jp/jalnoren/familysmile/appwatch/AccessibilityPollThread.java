/*
 * Every 500 ms, while FSAccessibilityService.restartPending stays set, asks the service to open
 * its settings page. On the LET02 model it makes at most one pass, and it ends as soon as the flag
 * is found clear.
 */
package jp.jalnoren.familysmile.appwatch;

import support.DeviceUtils;

final class AccessibilityPollThread extends Thread {
    final FSAccessibilityService service;

    AccessibilityPollThread(FSAccessibilityService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // LET02以外は要求が続く限り繰り返し、LET02は一度だけ実行する
        boolean unlimited = !DeviceUtils.getDeviceModel().equalsIgnoreCase("LET02");
        for (int i = 0; unlimited || i < 1; i++) {
            try { Thread.sleep(500); } catch (Exception e) {}
            if (!FSAccessibilityService.restartPending) {
                break;
            }
            service.openSettingsPage();
        }
    }
}
