package checks;

import android.os.Handler;
import android.os.Looper;

// ==========================================================================
public final class HandlerChecks {

    // ----------------------------------------------------------------------
    // ハンドラーのスレッドから呼ばれていなければ例外を送出する
    // ----------------------------------------------------------------------
    public static void
    checkHandlerThread(final Handler handler) {

        if (Looper.myLooper() != handler.getLooper()) {

            throw new IllegalStateException("Must be called on the handler thread");
        }
    }
}
