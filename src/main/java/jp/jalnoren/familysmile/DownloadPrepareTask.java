/*
 * Prepares a download by asking the server for the file's type and then letting the user pick
 * where to save it. A modal progress dialog shows while a HEAD request runs in the background. The
 * returned Content-Type goes into activity.pendingDownload and, together with the URL and content
 * disposition, suggests a file name for an ACTION_CREATE_DOCUMENT picker started with request code
 * 12.
 */
package jp.jalnoren.familysmile;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

final class DownloadPrepareTask extends AsyncTask<Void, Void, String> {

	final MainActivity activity;
	private String url;

	private String userAgent;
	DownloadPrepareTask(final MainActivity mainActivity, final String url, final String userAgent) {
		this.activity = mainActivity;
		this.url = url;
		this.userAgent = userAgent;
	}

	@Override
	protected final void onPreExecute() {
		activity.progressDialog = ProgressDialog.show(activity, null,
				activity.getString(R.string.msg_preparing_download), false, false, null);
	}

	@Override
	protected final String doInBackground(final Void... params) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) (new URL(url)).openConnection();
			con.addRequestProperty("User-Agent", userAgent);
			con.setRequestMethod("HEAD");
			con.connect();
			return con.getHeaderField("Content-Type");

		} catch (Exception e) {
			// Any failure, such as a malformed URL or an I/O error, yields null, which the result
			// step treats as an unknown type.
			return null;
		} finally {
			if (con != null) {
				try {
					// getInputStream can throw for an error status; that exception is swallowed so
					// that disconnect still runs.
					if (con.getInputStream() != null) {
						con.getInputStream().close();
					}
				} catch (Exception e) {
				}

				con.disconnect();
			}
		}
	}

	@Override
	protected final void onPostExecute(final String mimeType) {
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}

		if (mimeType != null) {
			activity.pendingDownload.mimeType = mimeType;
		}

		final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		intent.setType(mimeType == null ? "*/*" : mimeType);
		String contentDisposition = activity.pendingDownload.contentDisposition;
		// guessFileName adds an extension from the MIME type when the URL has none; for example, a
		// path ending in report with application/pdf gives report.pdf.
		intent.putExtra(Intent.EXTRA_TITLE,
				URLUtil.guessFileName(url, contentDisposition, activity.pendingDownload.mimeType));
		try {
			activity.startActivityForResult(intent, 12);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, activity.getString(R.string.downloads_err_misc),
					          Toast.LENGTH_SHORT).show();
		}
	}
}
