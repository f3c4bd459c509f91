/*
 * Watches the current looper for idle moments. While the owning PageLoadManager is ready and has a
 * positive timeout, it posts message 100 to a DelayedActionHandler, delayed by that timeout. The
 * pending flag stops a second post on later idles until cancelTimer, clearPending or
 * setIdleWatching resets it.
 */
package jp.jalnoren.familysmile;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

final class IdleTimeoutHandler implements MessageQueue.IdleHandler {

    private Handler handler;
    final PageLoadManager manager;
    boolean pending;

    IdleTimeoutHandler(final PageLoadManager manager) {
        this.manager  = manager;
        this.handler  = new DelayedActionHandler(this);
    }

    static void clearPending(final IdleTimeoutHandler idleHandler) {
        idleHandler.pending = false;
    }

    static void cancelTimer(final IdleTimeoutHandler idleHandler) {
        idleHandler.handler.removeMessages(100);
        idleHandler.pending = false;
    }

    static void setIdleWatching(final IdleTimeoutHandler idleHandler, final boolean enable) {
        idleHandler.handler.removeMessages(100);
        idleHandler.pending = false;

        // Adding or removing through Looper.myQueue means this must be called on the thread whose
        // queue should be watched.
        if (enable)
            Looper.myQueue().addIdleHandler(idleHandler);
        else
            Looper.myQueue().removeIdleHandler(idleHandler);
    }

    @Override
    public final boolean queueIdle() {
        if (0l < this.manager.timeoutMillis && !this.pending) {
            if (this.manager.ready) {
                this.handler.sendMessageDelayed(Message.obtain(this.handler, 100), this.manager.timeoutMillis);
                pending = true;
            }
        }

        // Returning true keeps the handler registered for every later idle.
        return true;
    }

}
