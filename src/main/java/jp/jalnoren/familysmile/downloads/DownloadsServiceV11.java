/*
 * Runs downloads in the background. An intent's action extra either starts a new download,
 * restores unfinished ones from the download database, or cancels one by item id. The bound
 * download screen reaches the same instance through DownloadsBinder. Transfers run on
 * DownloadThread instances, and the report and delete methods start other helper thread classes.
 * Running tasks are kept in activeTasks and downloads restored without a connection wait in
 * pendingDownloads. The synchronized methods and blocks use the service's own monitor while
 * touching these sets, and a connectivity receiver stays registered for the service's lifetime.
 */
package jp.jalnoren.familysmile.downloads;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.DocumentsContract;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import jp.jalnoren.familysmile.FamilySmile;
import jp.jalnoren.familysmile.NSDownloadDBProvider;
import support.DataUri;
import support.DeviceUtils;

/**
 * ダウンロードサービスクラス
 */
public class DownloadsServiceV11 extends Service {

	// 実行中のダウンロードタスク
    HashSet<DownloadThread> activeTasks = new HashSet<DownloadThread>();

	// 実行待ちのダウンロード
    HashSet<DownloadInfo> pendingDownloads = new HashSet<DownloadInfo>();


	// 接続状態の変化を受信するレシーバ
	private ConnectivityChangeReceiver receiver;

    // バインダ
    private Binder binder = new DownloadsBinder(this);


    /**
     * ダウンロードをデータベースとストレージから削除する
     */
	static void removeDownload(DownloadsServiceV11 service, DownloadInfo info) {
		// A failed database removal is only logged; the stored file is still deleted afterwards.
		if (!DownloadDatabase.getInstance(service.getApplicationContext())
				.deleteDownload(info))
			Log.w("NS_FamilySmile", "Unable to delete from db: " + info.id);

		// From API 29 the file is addressed by its saved content URI through DocumentsContract,
		// and any failure there is ignored. Earlier versions delete the plain file at
		// dest/fileName when it exists as a regular file.
		if (DeviceUtils.isApi29OrLater()) {
			try {
				DocumentsContract.deleteDocument(service.getContentResolver(),
						Uri.parse(info.contentUri));
			} catch (Throwable e) {
				// 削除に失敗しても処理を続ける
			}
		} else {
			File file = info.getFile();
			if (file.exists() && file.isFile())
				file.delete();
		}
	}

    /**
     * ダウンロードレコードの有無を返す
     */
	public static boolean hasStoredDownloads(Context context) {
		// Delegates to the database's check for completed downloads.
		return DownloadDatabase.getInstance(context).hasCompletedDownloads();
	}

    /**
     * 記録されたダウンロードの通知をすべて削除する
     */
	public static void cancelNotifications(Context context) {
		// Removes completed downloads from the database and cancels the notification for each id
		// returned; nothing happens when none come back.
		for (Integer id : DownloadDatabase
				.getInstance(context).removeCompletedDownloads()) {
			DownloadNotifier.getInstance(context).cancelNotification(id);
		}
	}

    /**
     * バインド時に呼び出される
     */
	@Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * サービスが開始された時に呼び出される
     */
	@Override
    public final void onCreate() {
        super.onCreate();

		// データベースの初期化を行う
		DownloadDatabase.getInstance(this.getApplicationContext());

		// 接続状態レシーバの登録を行う
		this.receiver = new ConnectivityChangeReceiver(this);
		// From API 33 a receiver registered at runtime must state whether it is exported; here it
		// is registered as not exported.
		if (DeviceUtils.isApi33OrLater())
			this.registerReceiver(this.receiver, this.receiver.filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(this.receiver, this.receiver.filter);
	}

    /**
     * サービスが終了した時に呼び出される
     */
	@Override
	public final void onDestroy() {
		// Unregisters the receiver registered in onCreate, pairing the two lifecycle calls.
		super.onDestroy();

		// 接続状態レシーバの登録を解除する
		this.unregisterReceiver(this.receiver);
	}

    /**
     * サービスにコマンドが送信された時に呼び出される
     */
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		// The action extra selects start, restore or cancel, and any other value is ignored.
		// Exceptions from these paths are caught here, so the command still returns START_STICKY.
		try {
			// ダウンロード開始の場合
			if ("start".equals(intent.getStringExtra("action"))) {
				this.startDownload(intent);

			// 以前のダウンロードを復旧させる場合
			} else if ("restore".equals(intent.getStringExtra("action"))) {
				// 復旧成否を判定する
				if (!this.restoreDownloads())
					// 復旧に失敗した場合、サービスを終了する
					this.stopSelf();

			// ダウンロードキャンセルの場合
			} else if ("jp.jalnoren.familysmile.downloads.DownloadsServiceV11.ACTION_CANCEL_DOWNLOAD"
					.equals(intent.getStringExtra("action"))) {
				// アイテムID
				int itemId = intent.getIntExtra("item_id", 0);
				// Only positive item ids are acted on; a missing extra reads as 0 and is skipped.
				// The DownloadInfo built here carries nothing but the id.
				if (itemId > 0) {
					// 情報を作成する
					DownloadInfo info = new DownloadInfo();
					info.id = itemId;
					this.cancelDownload(info);
	
					// 通知を削除する
					DownloadNotifier.getInstance(this.getApplicationContext())
							.cancelNotification(itemId);
				}
			}

		} catch (Exception ex) {
		}

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

    /**
     * Returns false when the query yields no cursor or no rows, which makes onStartCommand stop
     * the service. Otherwise every active row is rebuilt into a DownloadInfo and either started at
     * once or queued.
     */
    private boolean restoreDownloads() {
        DownloadDatabase database = DownloadDatabase.getInstance(this
				.getApplicationContext());
		Cursor cursor = database.queryActiveDownloads(NSDownloadDBProvider.PROJECTION);
		if (cursor == null)
            return false;

        try {
            if (cursor.getCount() <= 0)
                return false;

			ConnectivityManager cm = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Connectivity is read once before the loop, so every restored row follows the same
			// start-or-queue decision.
			NetworkInfo info = cm.getActiveNetworkInfo();
            
            int idIndex = cursor.getColumnIndex("_id");
            int urlIndex = cursor.getColumnIndex("url");
			int fileNameIndex = cursor
					.getColumnIndex("file_name");
			int destIndex = cursor.getColumnIndex("dest");
			int mimeTypeIndex = cursor
					.getColumnIndex("mime_type");
			int totalSizeIndex = cursor
					.getColumnIndex("total_size");
			int currentSizeIndex = cursor
					.getColumnIndex("current_size");
			int createdIndex = cursor
					.getColumnIndex("modified");
            int stateIndex = cursor.getColumnIndex("state");
			int contentUriIndex = cursor
					.getColumnIndex("content_uri");
            
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.id = cursor.getInt(idIndex);
                downloadInfo.url = cursor.getString(urlIndex);
				downloadInfo.fileName = cursor.getString(fileNameIndex);
				downloadInfo.dest = cursor.getString(destIndex);
				downloadInfo.mimeType = cursor.getString(mimeTypeIndex);
				downloadInfo.totalSize = cursor.getLong(totalSizeIndex);
				downloadInfo.currentSize = cursor.getLong(currentSizeIndex);
				downloadInfo.lastModified = cursor.getLong(createdIndex);
				downloadInfo.state = cursor.getInt(stateIndex);
				downloadInfo.contentUri = cursor.getString(contentUriIndex);
                
				// 実行中の場合、一時停止に状態を変更する
				if (258 == downloadInfo.state)
					downloadInfo.state = 259;

				// A row stored with state 258 reaches here as 259. With a connected network the
				// task is started and kept in activeTasks when startTask returns one; otherwise
				// the info waits in pendingDownloads.
				synchronized (this) {
                    // インターネットが接続されている場合
					if (null != info && info.isConnected()) {
						DownloadThread thread = this.startTask(downloadInfo,
								false);
						if (null != thread)
							// スレッドを保持する
							this.activeTasks.add(thread);
					} else {
						// 実行待ちに追加する
						this.pendingDownloads.add(downloadInfo);
					}
                }
            }
        } finally {
            // The cursor is closed on every path, including the early return for zero rows.
            cursor.close();
        }

        return true;
    }

	/* package */final DownloadThread startTask(DownloadInfo downloadInfo,
			boolean onlyIfStored) {
		// With onlyIfStored the task starts only if the active-download query returns at least one
		// row; the query is not filtered by this download's id. Null comes back when there is no
		// cursor or no row.
		if (onlyIfStored) {
			DownloadDatabase database = DownloadDatabase
					.getInstance(this.getApplicationContext());
			Cursor cursor = database.queryActiveDownloads(new String[] {
				"_id",
			});
			if (cursor == null)
				return null;
			try {
				// ダウンロードレコードが存在しない場合
				if (cursor.getCount() <= 0)
					// 処理しない
					return null;

				// ダウンロードスレッドを生成する
				DownloadThread task = new DownloadThread(
						this.getApplicationContext(), this, downloadInfo);

				// スレッドを開始する
				task.start();
				return task;

			} finally {
				cursor.close();
			}
		}

		// ダウンロードスレッドを生成する
		DownloadThread task = new DownloadThread(this.getApplicationContext(),
				this, downloadInfo);

		// スレッドを開始する
		task.start();
		// The thread is already started when it is returned; restoreDownloads adds it to
		// activeTasks itself.
		return task;
	}

	/**
     * ダウンロード処理を開始する
     */
    private void startDownload(Intent intent) {
        DownloadInfo downloadInfo = new DownloadInfo();
		// The fragment is stripped, and originalUrl and url start out identical.
		downloadInfo.originalUrl = downloadInfo.url = URLUtil
				.stripAnchor(intent.getStringExtra("url"));
		// From API 29 the name comes from the title extra for both data and normal URLs; below
		// that it is derived further down.
		if (DeviceUtils.isApi29OrLater())
			// ファイル名を取得する
			downloadInfo.fileName = intent.getStringExtra("title");
		if (null != downloadInfo.url
				&& URLUtil.isDataUrl(downloadInfo.url)) {
            try {
				// A data URL carries its content inline, so the type, the size and, below API 29,
				// a timestamp file name are all taken from the URI itself. The name uses the data
				// URL's extension, or dat when there is none.
				downloadInfo.dataUrl = new DataUri(downloadInfo.url);

				// MIME種別を設定する
				downloadInfo.mimeType = downloadInfo.dataUrl.getMimeType();
				if (!DeviceUtils.isApi29OrLater()) {
					// 拡張子を取得する
                    String ext = downloadInfo.dataUrl.getExtension();
                    if (null == ext)
                        ext = "dat";

					// 現在日時を取得する
					DateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd-HH-mm-ss-S");
					Date date = new Date();

					downloadInfo.fileName = format.format(date) + "." + ext;
				}

				// ファイルサイズを設定する
				downloadInfo.totalSize = downloadInfo.dataUrl.getBytes().length;

			} catch (IOException ex) {
				// A parse failure is logged, and the download is still passed on with whatever
				// fields were set.
				Log.w("NS_FamilySmile", ex
						+ "Failed to parse data URL : " + downloadInfo.url);
			}

		} else {
			if (!DeviceUtils.isApi29OrLater())
				// ファイル名を取得する
				downloadInfo.fileName = URLUtil.guessFileName(
						downloadInfo.url,
						intent.getStringExtra("content_disposition"),
						intent.getStringExtra("mime_type"));

			// MIME種別を設定する
			downloadInfo.mimeType = intent.getStringExtra("mime_type");

			// ファイルサイズを設定する
			downloadInfo.totalSize = intent.getLongExtra("content_length", 0);
        }

		// These extras are copied as given. A missing content_length leaves totalSize 0 above,
		// which the list shows with an indeterminate bar.
		downloadInfo.dest = intent.getStringExtra("dest");
		downloadInfo.userAgent = intent.getStringExtra("user_agent");
		downloadInfo.cookies = intent.getStringExtra("cookies");
		if (DeviceUtils.isApi29OrLater())
			downloadInfo.contentUri = intent.getStringExtra("uri");
		// New downloads start in state 0, which the list shows as pending.
		downloadInfo.state = 0;

        // The rest of the start runs on a separate StartDownloadThread; onStartCommand does not
        // wait for it.
        StartDownloadThread task = new StartDownloadThread(this, downloadInfo);
        task.start();
    }

    /**
     * 実行中なら中止し、そうでなければダウンロードを削除する
     */
	/* package */final synchronized void cancelDownload(DownloadInfo info) {
		// 実行中のダウンロードを取得する
        Iterator it = this.activeTasks.iterator();
		// A running task with a matching id is only cancelled, and the method returns without
		// starting a delete thread.
		while (it.hasNext()) {
			DownloadThread task = (DownloadThread) it.next();

			// アイテムIDが一致する場合
			if (task.getInfo().id == info.id) {
                // ダウンロードをキャンセルする
                task.cancel();

                return;
            }
        }

		// 実行待ちダウンロードを取得する
        it = this.pendingDownloads.iterator();
		// A pending match hands its content URI to the caller's info, which may carry only an id,
		// before it is removed. Breaking right after remove stops the iterator from moving on over
		// the changed set.
		while (it.hasNext()) {
			DownloadInfo downloadInfo = (DownloadInfo) it.next();

			// アイテムIDが一致する場合
			if (downloadInfo.id == info.id) {
				// コンテンツURIを保持する
				info.contentUri = downloadInfo.contentUri;

				// 実行待ち一覧から削除する
                this.pendingDownloads.remove(downloadInfo);

                break;
            }
        }

        // ダウンロードを削除するタスクを開始する
        DeleteDownloadThread task = new DeleteDownloadThread(this, info);
        // The delete thread starts whenever no running task matched, even if no pending entry
        // matched either.
        task.start();
    }

    /**
     * すべてのダウンロードを停止する
     */
	/* package */final synchronized void cancelAll() {
        // Each running task is cancelled. Pending downloads go to a single DeletePendingThread,
        // started only when there are any.
        for (DownloadThread task : this.activeTasks)
			task.cancel();

        if (!this.pendingDownloads.isEmpty()) {
            DeletePendingThread task = new DeletePendingThread(this);
            task.start();
        }
    }

    /**
     * 実行中でなければダウンロードを削除する
     */
	/* package */final synchronized void deleteUnlessActive(
			DownloadInfo downloadInfo) {
		// 実行中のダウンロードを取得する
        Iterator it = activeTasks.iterator();
		// Only running tasks block deletion; a pending entry with the same id does not stop the
		// delete thread.
		while (it.hasNext()) {
			DownloadThread task = (DownloadThread) it.next();

			// アイテムIDが一致する場合
			if (task.getInfo().id == downloadInfo.id)
                // 何も行わない
                return;
        }

		// ダウンロードを削除するタスクを開始する
        DeleteDownloadThread task = new DeleteDownloadThread(this,
				downloadInfo);
        task.start();
    }

    /**
     * ダウンロード数を返す
     */
	/* package */final synchronized int getDownloadCount() {
		// Counts running and waiting downloads together.
		return this.activeTasks.size() + this.pendingDownloads.size();
    }

	/* package */final synchronized boolean isActive(DownloadInfo info) {
		// A download counts as active when it has a running task, is waiting, or has bit 0x100 set
		// in its state. Example: 257 & 0x100 is 256, so 257 is active, while 512 is not.
		Iterator it = this.activeTasks.iterator();
		while (it.hasNext()) {
			DownloadThread dt = (DownloadThread) it.next();

			if (dt.getInfo().id == info.id)
				return true;
		}

		it = this.pendingDownloads.iterator();
		while (it.hasNext()) {
			DownloadInfo pi = (DownloadInfo) it.next();

			if (pi.id == info.id)
                return true;
        }

		// 状態に0x100のビットが立っている場合は処理中とみなす
		return 256 == (info.state & 0x100);
    }

	/* package */final void reportResult(DownloadThread task) {
        // Each report starts its own short-lived thread and returns at once; the three report
        // methods are not synchronized.
        DownloadResultThread thread = new DownloadResultThread(this, task);
        thread.start();
    }

	/* package */final void reportNewDownload(DownloadThread task) {
        NewDownloadThread thread = new NewDownloadThread(this, task.getInfo());
        thread.start();
    }

	/* package */final void reportProgress(DownloadThread task) {
        UpdateStateThread thread = new UpdateStateThread(this, task.getInfo());
        thread.start();
    }

	/* package */final boolean isUrlBlocked(DownloadThread task) {
		// 情報を取得する
		DownloadInfo info = task.getInfo();

		// URLの判定結果を取得する
		return !((FamilySmile) this.getApplication())
				.checkUrlPolicy(info.url).first;
    }
}
