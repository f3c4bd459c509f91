/*
 * Waits one second, then clears the accessibility service's pending check request; an interrupt
 * during the wait skips the clearing.
 */
package jp.jalnoren.familysmile.appwatch;

final class ClearCheckRequestRunnable implements Runnable {
    public ClearCheckRequestRunnable() {
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(1000);
            FSAccessibilityService.clearCheckRequested();
        }
        catch (InterruptedException e) {
            ;
        }
    }
}
