package jp.jalnoren.familysmile;

import android.content.DialogInterface;

final class WindowDialogDismissListener implements DialogInterface.OnDismissListener {
    WindowDialogDismissListener(WebWindow webWindow) {
        this.window = webWindow;
    }

    final WebWindow window;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        WebWindow webWindow = this.window;
        if (webWindow.pendingDialogs != null) {
            if (!webWindow.pendingDialogs.isEmpty()) {
                webWindow.showNextPendingDialog();
                return;
            }
        }

    }
}
