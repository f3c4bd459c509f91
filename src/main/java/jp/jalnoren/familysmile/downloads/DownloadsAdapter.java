/*
 * Draws the download list from the cursor that CursorLoaderCallbacks delivers; the constructor
 * starts that loader through the activity's LoaderManager. The callbacks write the cursor and
 * column indices straight into this adapter's fields. getItem turns the row at a position into a
 * DownloadInfo, and getView draws it in one of two forms: a finished entry with result text and
 * date, or an in-progress entry with a progress bar. On API 24 and later each row also gets a
 * LongPressTouchListener and is registered for the activity's context menu, with its position kept
 * in the view tag.
 */
package jp.jalnoren.familysmile.downloads;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import jp.jalnoren.familysmile.R;
import support.DeviceUtils;

/**
 * アダプタークラス
 */
final class DownloadsAdapter extends BaseAdapter {
	final DownloadsActivityV11 activity;
    private final LayoutInflater inflater;

    /**
     * Null until the loader delivers and again after a reset; getCount checks for this.
     */
    Cursor cursor;

    /**
     * Column positions are looked up once per delivered cursor in
     * CursorLoaderCallbacks.onLoadFinished and reused for every row.
     */
    int idIndex;
    int urlIndex;
    int fileNameIndex;
    int destIndex;
    int mimeTypeIndex;
    int totalSizeIndex;
    int currentSizeIndex;
    int modifiedIndex;
    int stateIndex;
	int contentUriIndex;


    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
		DownloadsActivityV11 activity = this.activity;

        View view;
		if (null == convertView) {
			// A row is inflated only when no recycled view is passed in. A recycled view keeps its
			// earlier visibility and progress bar settings, so each branch below sets them all
			// again.
			view = this.inflater.inflate(R.layout.download_item, null);

			if (DeviceUtils.isApi24OrLater()) {
				// 選択時の背景を設定する
				TypedValue typedValue = new TypedValue();
				// Resolves the theme's selectable item background so the row shows press feedback;
				// on these versions LongPressTouchListener sets the pressed state.
				activity.getTheme().resolveAttribute(
						android.R.attr.selectableItemBackground, typedValue,
						true);

				view.setBackgroundResource(typedValue.resourceId);
			}
		} else
            view = convertView;

		DownloadInfo info = (DownloadInfo) this.getItem(position);
        if (null != info) {
            // ファイルアイコンを取得する
			ImageView imageView = (ImageView) view
					.findViewById(R.id.image_icon);
			// INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
			// an app icon is found.
			imageView.setVisibility(View.INVISIBLE);
			if (null != info.mimeType) {
				// Asks which activity would open a file of this MIME type and shows the first
				// match's icon. The file URI has an empty path because the query only needs the
				// type.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromParts("file", "", null),
						info.mimeType);

				PackageManager pm = activity.getPackageManager();

				List<ResolveInfo> list = pm.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
				if (!list.isEmpty()) {
					ActivityInfo ai = list.get(0).activityInfo;
					Drawable drawable = ai.loadIcon(pm);

					imageView.setVisibility(View.VISIBLE);
					imageView.setImageDrawable(drawable);
				}
			}

            // タイトルを設定する
			TextView textView = (TextView) view.findViewById(R.id.text_title);
			textView.setText(info.fileName);

            // ホストを設定する
			textView = (TextView) view.findViewById(R.id.text_host);
			// Only the host part of the download URL is shown.
			textView.setText(Uri.parse(info.url).getHost());

            // 進捗やダウンロードサイズを設定する
			ProgressBar progressBar = (ProgressBar) view
					.findViewById(R.id.progress);
			TextView progressText = (TextView) view
					.findViewById(R.id.text_progress);
			TextView completeText = (TextView) view
					.findViewById(R.id.text_complete);
			TextView dateText = (TextView) view.findViewById(R.id.text_date);

			// 0x200のビットが立っている場合は完了状態
			boolean complete = 512 == (info.state & 0x200);
            if (complete) {
                // プログレスバーと進捗状態を隠し、完了状態、完了日を表示する
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
				completeText.setVisibility(View.VISIBLE);

                String text;
                // Only exactly 512 counts as success. 528, 547 and 549 each pick their own error
                // text, and any other finished state gets the generic error text.
                switch (info.state) {
				case 512:
					long totalSize = info.totalSize;
					// Example: total_size 0 with current_size 4096 reports 4096 bytes as the
					// completed size.
					if (0 >= totalSize)
						// ダウンロードサイズが取得できなかった場合
						totalSize = info.currentSize;

					text = activity.getString(
							R.string.downloads_completed,
							Formatter.formatFileSize(activity, totalSize));
					break;

				case 528:
					text = activity
							.getString(R.string.downloads_err_block);
                    break;

				case 547:
					text = activity.getString(R.string.downloads_err_file);
                    break;

				case 549:
					text = activity
							.getString(R.string.downloads_err_auth);
                    break;

                default:
					text = activity
							.getString(R.string.downloads_err_misc);
                    break;

                }
                completeText.setText(text);

                // 日付を設定する
				dateText.setVisibility(View.VISIBLE);
				// The date is lastModified read as epoch milliseconds and shown in the device's
				// locale date format.
				dateText.setText(android.text.format.DateFormat
						.getDateFormat(activity).format(
								new Date(info.lastModified)));

            } else {
                // プログレスバーと進捗状態を表示し、完了状態と日付を隠す
                progressBar.setVisibility(View.VISIBLE);
				progressText.setVisibility(View.VISIBLE);

                // Starts empty, so in the default case states other than 258 and 259 show only the
                // numbers.
                String text = "";
                switch (info.state) {
				case 0:
                case 256:
					text = activity.getString(R.string.downloads_pending);
					progressText.setText(text);
                    break;

				case 257:
                    // 一時停止状態を表示する
					text = activity.getString(R.string.downloads_paused);
					progressText.setText(text);
                    break;

                default:
					// 258 and 259 put a status word in front of the progress numbers.
					if (258 == info.state)
						text = activity.getString(R.string.downloads_running);
					else if (259 == info.state)
						text = activity.getString(R.string.downloads_paused);

					long totalSize = info.totalSize;

                    // ファイルサイズが提供されていない場合
					if (0 >= totalSize) {
						// インデターミネートとして表示する
						progressBar.setIndeterminate(true);
						progressText.setText(text);
					} else {
                        // 進捗を表示する
						int progress = (int) Math.max(0, Math.min(100,
								(info.currentSize * 100) / totalSize));

						// The percentage is clamped to 0..100. For example, 250 of 1000 bytes
						// gives 25, and 1200 of 1000 would give 120, which is clamped to 100.
						progressText.setText(text
								+ " "
								+ activity.getString(
										R.string.downloads_progress,
										Integer.valueOf(progress),
										Formatter.formatFileSize(activity,
												info.currentSize),
										Formatter.formatFileSize(activity,
												info.totalSize)));

                        // プログレスバーを表示する
						progressBar.setIndeterminate(false);
						// Indeterminate mode is cleared just above because a recycled row may
						// still carry it from an earlier bind.
						progressBar.setProgress(progress);
                    }
                    break;
                }

                // 完了状態と日付を隠す
				completeText.setVisibility(View.GONE);
				dateText.setVisibility(View.GONE);
            }
        }

		// LongPressTouchListener reads the position tag to report which item was clicked. A new
		// listener is attached on every bind, so it refers to the current view.
		if (DeviceUtils.isApi24OrLater()) {
			// タグを設定する
			view.setTag(Integer.valueOf(position));

			// タッチ時イベントを設定する
			view.setOnTouchListener(new LongPressTouchListener(this, view));

			// コンテキストメニューを登録する
			activity.registerForContextMenu(view);
		}

        return view;
    }

	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 *            アクティビティ
	 */
	/* package */DownloadsAdapter(DownloadsActivityV11 activity) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);

        // クエリを実行する
		LoaderManager lm = this.activity.getLoaderManager();
        // Uses loader id 0. The callbacks fill the cursor and indices asynchronously, so getCount
        // stays 0 until the first delivery.
        lm.initLoader(0, null, new CursorLoaderCallbacks(this));
	}

    @Override
    public final int getCount() {
        if (null == this.cursor)
			return 0;

		// A closed cursor counts as empty.
		return this.cursor.isClosed() ? 0 : this.cursor.getCount();
    }

	@Override
	public final Object getItem(int position) {
		if (this.cursor.isClosed())
            return null;
        
        // moveToPosition returns false for out-of-range positions, which gives null;
        // ItemClickListener checks for that.
        if (this.cursor.moveToPosition(position)) {
			// ダウンロード情報を取得する
            DownloadInfo info = new DownloadInfo();
			// Each call builds a new DownloadInfo from the current row, so changing it does not
			// affect the list; the id is read as an int.
			info.id = this.cursor.getInt(this.idIndex);
			info.url = this.cursor.getString(this.urlIndex);
			info.fileName = this.cursor.getString(this.fileNameIndex);
			info.dest = this.cursor.getString(this.destIndex);
			info.mimeType = this.cursor.getString(this.mimeTypeIndex);
			info.totalSize = this.cursor.getLong(this.totalSizeIndex);
			info.currentSize = this.cursor.getLong(this.currentSizeIndex);
			info.lastModified = this.cursor.getLong(this.modifiedIndex);
			info.state = this.cursor.getInt(this.stateIndex);
			info.contentUri = this.cursor.getString(this.contentUriIndex);
            return info;
        }

        return null;
    }

	@Override
	public final long getItemId(int position) {
		return 0;
    }
}
