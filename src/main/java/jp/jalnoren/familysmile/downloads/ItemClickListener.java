/*
 * Opens a finished download when its row is clicked. Rows the service reports as active are
 * ignored, and only state exactly 512 clears the notification and opens the file; other finished
 * states do nothing.
 */
package jp.jalnoren.familysmile.downloads;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {
    final DownloadsActivityV11 activity;
    
    ItemClickListener(DownloadsActivityV11 activity) {
    	this.activity = activity;
    }

	@Override
	public final void onItemClick(AdapterView parent, View view, int pos,
            long id) {
		DownloadsActivityV11 activity = this.activity;

		// getItem returns null for positions outside the cursor.
		DownloadInfo info = (DownloadInfo)activity.adapter.getItem(pos);
        if (null == info)
            return;

        // ダウンロード中の場合
		if (activity.service.isActive(info))
			// 何も行わない
            return;
        
        // 成功の場合
		if (512 == info.state) {
			// 通知を削除する
			DownloadNotifier
					.getInstance(activity.getApplicationContext())
					.cancelDownloadNotification(info);

			// ダウンロード済みファイルを開く
			activity.openDownloadedFile(info);
        }
	}
}
