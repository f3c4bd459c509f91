package jp.jalnoren.familysmile.appwatch;

final class DelayedServiceRefreshRunnable implements Runnable {
    public DelayedServiceRefreshRunnable() {
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(1000);
            FSAccessibilityService.refresh();
        }
        catch (InterruptedException e) {
            ;
        }
    }
}
