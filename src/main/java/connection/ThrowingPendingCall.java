/*
 * PendingCall subclass that ApiClientManager picks out by type when it scans its queue in
 * clearKeyUnlockEnable; neither delivery method returns normally to the caller.
 */
package connection;

import com.google.android.gms.common.api.Status;

// ==========================================================================
// どちらの通知も常に例外を送出する
// ==========================================================================
public final class ThrowingPendingCall
        extends PendingCall {

    // ----------------------------------------------------------------------
    // ステータス通知
    // ----------------------------------------------------------------------
    @Override
    public final void
    deliverStatus(final Status status) {

        // throw null raises NullPointerException, so failAll stops at the first such call in its
        // queue and does not reach the clear.
        throw null;
    }

    // ----------------------------------------------------------------------
    // 例外通知
    // ----------------------------------------------------------------------
    @Override
    public final void
    deliverException(final RuntimeException exception) {

        throw null;
    }
}
