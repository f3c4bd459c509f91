package connection;

import com.google.android.gms.common.api.Status;

// ==========================================================================
public abstract class PendingCall {

    // ----------------------------------------------------------------------
    // ステータス通知
    // ----------------------------------------------------------------------
    public abstract void
    deliverStatus(Status status);

    // ----------------------------------------------------------------------
    // 例外通知
    // ----------------------------------------------------------------------
    public abstract void
    deliverException(RuntimeException e);
}
