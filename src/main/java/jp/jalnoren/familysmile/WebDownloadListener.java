package jp.jalnoren.familysmile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

final class WebDownloadListener implements DownloadListener {
    final WebWindow window;

    WebDownloadListener(WebWindow webWindow) {
        this.window = webWindow;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype,
            long contentLength) {
        // A matching type is handed to an external viewer; anything else is downloaded in the app
        if (mimetype != null && mimetype.replaceAll(" ", "").equalsIgnoreCase(AppWatchConstants.HLS_MIME_TYPES[0])) {
            Context context = this.window.tabManager.getActivity();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            // Starting from a context with NEW_TASK puts the viewer in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException unused) {

            }
        }
        this.window.tabManager.getActivity().startDownloadIfPermitted(url, userAgent, contentDisposition, mimetype, contentLength);
    }
}
