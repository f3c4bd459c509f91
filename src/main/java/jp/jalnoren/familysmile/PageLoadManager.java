/*
 * Holds auto-reset state in a single instance tied to a MainActivity. Settings supply the idle
 * timeout, the IdleTimeoutHandler times idle periods, and checkAndFinish calls restartForReset
 * only when ready is set and no dialog, load or navigation flag is set. When a flag blocks the
 * restart, pendingRefresh is recorded so that onResume or resumeMonitoring retries once the flags
 * clear. ready goes false after a restart and returns to true on cancelIdleTimer.
 */
package jp.jalnoren.familysmile;

public final class PageLoadManager implements SettingsListener {

    private static PageLoadManager instance;

    private final MainActivity activity;
    private boolean dialogShown;
    private boolean loading;
    private boolean pendingRefresh;
    private boolean navigating;
    private IdleTimeoutHandler idleHandler;
    private boolean enabled;
    long timeoutMillis;
    boolean ready;

    /**
     * The activity is used only on first creation. Later calls return the existing instance,
     * whatever activity is passed, until release clears it.
     */
    public static PageLoadManager getOrCreate(MainActivity activity) {
        if (instance == null) {
            synchronized (PageLoadManager.class) {
                if (instance == null)
                    instance = new PageLoadManager(activity);
            }
        }

        return instance;
    }

    public static synchronized PageLoadManager getInstance() {
        if (instance == null)
            throw new IllegalStateException();

        return instance;
    }

    private PageLoadManager(MainActivity activity) {
        this.ready    = true;
        this.idleHandler = new IdleTimeoutHandler(this);
        this.activity = activity;
    }

    @Override
    public final void onResult(AppSettings settings) {
        if (settings.isAutoResetEnable()) {
            this.enabled       = settings.isAutoResetOnClose();
            // The delay is in seconds, so 300 becomes 300000 milliseconds.
            this.timeoutMillis = (settings.getAutoResetIdleDelay() * 1000l);
        } else {
            this.timeoutMillis = 0l;
            this.enabled       = false;
        }
        // Any timer posted under the old timeout is dropped before idle watching is switched on or
        // off for the new one.
        cancelIdleTimer();
        final boolean enable = (settings.isAutoResetEnable() && 0l < this.timeoutMillis);
        IdleTimeoutHandler.setIdleWatching(this.idleHandler, enable);
    }

    final void release() {
        IdleTimeoutHandler.setIdleWatching(this.idleHandler, false);
        synchronized (PageLoadManager.class) {
            instance = null;
        }
    }

    final boolean isLocked() {
        return this.pendingRefresh;
    }

    public final void onPageFinished(boolean fromLongPress) {
        if (this.activity != null) {
            AccountStore settings = AccountStore.getInstance();
            if (!settings.isAuthRequired())
                this.activity.closeFilterStatusTab();

            if (this.enabled) {
                this.activity.checkForegroundApp(fromLongPress);
            }
        }

        // Set after the checks above, this flag blocks checkAndFinish until resumeMonitoring
        // clears it.
        this.dialogShown = true;
    }

    final void onResume() {
        this.navigating = false;
        if (this.pendingRefresh) {
            this.pendingRefresh = false;
            checkAndFinish();
        }
    }

    final void resumeMonitoring() {
        this.dialogShown = false;
        this.loading     = false;
        if (this.pendingRefresh) {
            this.pendingRefresh = false;
            checkAndFinish();
        }
    }

    final void markNavigating() {
        this.navigating = true;
    }

    final void markLoading() {
        this.loading = true;
    }

    public final void cancelIdleTimer() {
        if (0l < this.timeoutMillis) {
            IdleTimeoutHandler.cancelTimer(this.idleHandler);
        }
        this.ready = true;
    }

    /**
     * Does nothing while ready is false. Example: with loading set, the call only records
     * pendingRefresh; a later resumeMonitoring clears loading and retries.
     */
    final void checkAndFinish() {
        if (this.ready) {
            if (!this.dialogShown && !this.loading && !this.navigating) {
                if (this.activity != null) 
                    this.activity.restartForReset();
                this.ready = false;
            } else {
                this.pendingRefresh = true;
            }
        }
    }

}
