/*
 * Handles delayed message 100 for an IdleTimeoutHandler: it first asks the owner's manager to
 * check and finish, then clears the owner's pending state, in that order.
 */
package jp.jalnoren.familysmile;

import android.os.Handler;
import android.os.Message;

final class DelayedActionHandler extends Handler {

    final IdleTimeoutHandler owner;

    DelayedActionHandler(final IdleTimeoutHandler owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void handleMessage(final Message msg) {
        if(100 == msg.what) {
            owner.manager.checkAndFinish();
            IdleTimeoutHandler.clearPending(owner);
        }
    }
}
