/*
 * Runs one download, described by a DownloadInfo, on its own thread. It writes either the text
 * held for a data URL or an HTTP response body, into a file or, on API 29 and later, into
 * info.contentUri. run moves info.state through numeric codes and ends every path by calling
 * service.reportResult. Along the way it calls reportNewDownload once the name is settled,
 * isUrlBlocked before the body is read, and reportProgress during the copy. cancel may run on
 * another thread and sets a volatile flag that run checks at several points.
 */
package jp.jalnoren.familysmile.downloads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.jalnoren.familysmile.FamilySmile;
import support.DeviceUtils;

/**
 * ダウンロードタスククラス.
 */
final class DownloadThread extends Thread {

	/** コンテキスト. */
	private final Context context;

	/** サービス. */
	private final DownloadsServiceV11 service;

	/** ダウンロード情報. */
	private final DownloadInfo info;

	/** キャンセルフラグ. */
	private volatile boolean cancelled;

	/**
	 * コンストラクタ.
	 * デフォルトの引数なしコンストラクタ.<br/>
	 */
	@SuppressWarnings("unused")
	private DownloadThread() {
		this(null, null, null);
	}

	/**
	 * コンストラクタ.
	 * @param context コンテキスト.
	 * @param service サービス.
	 * @param info ダウンロード情報.
	 */
	DownloadThread(Context context, DownloadsServiceV11 service, DownloadInfo info) {
		// cancelled may be set by cancel before or during run, which checks it before connecting,
		// after the response code arrives and after each buffer is written.
		cancelled = false;
		this.context = context;
		this.service = service;
		this.info = info;
	}

	/**
	 * ファイル名を決定(生成)する.<br/>
	 * ダウンロード先ディレクトリに同じ名前のファイルが既に存在する場合は
	 * ユニークなファイル名にリネームされる.<br/>
	 * ファイル名の決定ルールは下記の通り.<br/>
	 * (1)引数のContent-Dispositionヘッダ値がnullまたは不正な場合は
	 * ダウンロードURL文字列またはMimeタイプ値からファイル名を推定する.<br/>
	 * (2)上記(1)で推定したファイル名が該当ディレクトリ内に無いならそのままファイル名として返す.<br/>
	 * (3)上記(2)で推定したファイル名が該当ディレクトリ内に既に存在する場合は,"拡張子を除いたファイル名-数値.拡張子",
	 * という形式のファイル名に変更する.ここでの数値は1から始まり,ファイル名にて既に存在しないファイル名になるまで繰り返され数値をインクリメントする.
	 *
	 * @param 	disposition 	ダウンロードレスポンスヘッダのContent-Dispositionフィールド値
	 * @return 	ユニークなファイル名
	 */
	private String resolveFileName(String disposition) {
		// On API 29 and later the name already on info is used unchanged, because output goes to
		// info.contentUri, not to a file in info.dest.
		if(DeviceUtils.isApi29OrLater()){
			return info.fileName;
		}
		// guessFileName uses the Content-Disposition value when it can, otherwise the URL and MIME
		// type.
		String fileName = URLUtil.guessFileName(info.url, disposition, info.mimeType);
		File file = new File(info.dest, fileName);
		if(file.exists()) {
			String name = fileName;
			String ext  = "";
			// Example: "photo.tar.gz" splits at the last dot into "photo.tar" and ".gz", so
			// collisions try "photo.tar-1.gz", then "photo.tar-2.gz"; a name with no dot gets the
			// serial at its end.
			int lastDot = name.lastIndexOf('.');
			if (-1 != lastDot) {
				name = fileName.substring(0,lastDot);
				ext  = fileName.substring(lastDot);
			}
			// Serials run from 1 up to Integer.MAX_VALUE - 1; if every candidate exists, the
			// warning is logged and the original name is returned.
			for (int serial=1; Integer.MAX_VALUE != serial; ++serial) {
				File renamed = new File(info.dest, name + "-" + serial + ext);
				if(!renamed.exists()) {
					return renamed.getName();
				}
			}
			Log.w("NS_FamilySmile", "Unable to rename for download: " + info.dest + ";" + fileName);
		}
		return fileName;
	}

	/**
	 * ネットワーク接続状態判定.
	 * @param context コンテキスト
	 * @return true: 接続中 / false: 未接続
	 */
	private static boolean isNetworkConnected(Context context) {
		// Returns true on the first network reported as CONNECTED; a null manager or null array
		// gives false.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(null != manager) {
			NetworkInfo[] info = manager.getAllNetworkInfo();
			if(null != info) {
				for (NetworkInfo networkInfo : info) {
					if(NetworkInfo.State.CONNECTED == networkInfo.getState()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * タスクキャンセル.
	 */
	public final void cancel() {
		// The flag is set first so a running copy loop stops at its next check; the service is
		// then told at once, and run reports again when it ends.
		cancelled = true;
		info.state = 1024;
		service.reportResult(this);
	}

	/**
	 * ダウンロード情報取得.
	 * @return ダウンロード情報
	 */
	final DownloadInfo getInfo() {
		return info;
	}

	/**
	 * スレッド処理.
	 */
	@Override
	public final void run() {

		// The outer try makes reportResult run on every exit, including each early return below.
		DownloadInfo info = this.info;
		try {

			/* ダウンロード状態が0の場合はダウンロード待ちに変更 */
			if(info.state == 0) {
				// Only state 0 becomes 256; other states such as 259 are kept so the resume branch
				// below can see them.
				info.state = 256;	/* ダウンロード待ちに変更 */
			}

			/* キャンセルか? */
			if(cancelled) {
				info.state = 1024;	/* キャンセル状態に変更 */
				return;
			}

			/* データUrlの場合 */
			if((null != info.url)&&(URLUtil.isDataUrl(info.url))) {
				// Data URL branch: the string already held in info.dataUrl is written without any
				// network access, and run returns.
				OutputStream output = null;
				try {
					/* dataUrlが設定されていない場合はエラーに変更 */
					if(null == info.dataUrl) {
						info.state = 547;
					}
					else {
						/* ダウンロードデータを書き込み */
						long currentSize = 0;
						if(DeviceUtils.isApi29OrLater()){
							output = new BufferedOutputStream(context.getContentResolver().openOutputStream(Uri.parse(info.contentUri)));
							// getBytes encodes with the platform default charset.
							output.write(info.dataUrl.getBytes());
							// On the content URI path the written length is not measured;
							// currentSize is copied from info.totalSize.
							currentSize = info.totalSize;
						} else {
							File file = info.getFile();
							output = new BufferedOutputStream(new FileOutputStream(file));
							output.write(info.dataUrl.getBytes());
							currentSize = file.length();
						}
						info.currentSize = currentSize;
						info.state = 512;	/* ダウンロード成功状態に変更 */
					}
				}
				catch(SecurityException sex) {
					Log.w("NS_FamilySmile", sex + "Failed to save data URL : " + info.getFile(), sex);
					info.state = 547;	/* ダウンロードエラー状態に変更 */
				}
				catch(IOException iex) {
					Log.w("NS_FamilySmile", iex + "Failed to save data URL : " + info.getFile(), iex);
					info.state = 547;	/* ダウンロードエラー状態に変更 */
				}
				finally {
					/* リソース開放 */
					if(null != output) {
						try {
							output.close();
						}
						catch(IOException iex) {
							// A failed close can lose buffered bytes, so it sets 547 even after
							// success.
							info.state = 547;	/* ダウンロードエラー状態に変更 */
						}
					}
				}
				return;
			}

			/* ネットワークが接続されていない場合はネットワーク接続待ちに遷移 */
			if(!isNetworkConnected(context)) {
				/* ネットワーク未接続状態であることをダウンロード状態をネットワーク接続待ちに変更 */
				info.state = 257;
				// No connection is opened; the outer finally still reports state 257 to the
				// service.
				return;
			}

			try {
				/* 再ダウンロードか? */
				long totalSize = 0;
				// State 259 is set below when a read fails with no network connected; here the
				// bytes already saved are measured so the request resumes after them.
				if(259 == info.state) {

					/* ダウンロード情報が保持する一時ファイル情報を取得してサイズを設定 */
					long currentSize = 0;
					if(DeviceUtils.isApi29OrLater()) {
						if(null != info.contentUri) {
							ParcelFileDescriptor pfd = null;
							try {
								pfd = context.getContentResolver().openFileDescriptor(Uri.parse(info.contentUri), "r");
								// getStatSize gives the size of the partial content behind the
								// URI.
								currentSize = pfd.getStatSize();
							} catch (Exception e) {
								// Any failure opening the URI sets 544, and the check below then
								// returns.
								info.state = 544;
							} finally {
								if (pfd != null) {
									try {
										pfd.close();
									} catch (Exception e) {
									}
								}
							}

							if(info.state == 544){
								if(info.state == 1024 && DeviceUtils.isApi29OrLater()) {
									File file = info.getFile();
									if(file.exists() && file.isFile()) {
										file.delete();
									}
								}
								return;
							}
						}
					}else {
						File	file = info.getFile();
						if(file.exists() && file.isFile()) {
							currentSize = file.length();
							/* 一時ファイルサイズが0の場合は削除 */
							if(0 == currentSize) {
								// An empty partial file is deleted and totalSize stays 0, so the
								// request goes out with no Range header.
								file.delete();
							}
						}
					}
					// totalSize is the resume offset here, not the expected length.
					totalSize = currentSize;
				}

				/* URL文字列からURLオブジェクトを生成 */
				URL url = null;
				try {
					url = new URL(info.url);
				}
				catch (MalformedURLException mue) {
					info.state = 544;	/* ダウンロードエラー状態に変更 */
					return;
				}

				/* HttpURLConnection生成 */
				HttpURLConnection connection = null;
				InputStream input = null;
				try {

					/* HttpConnection生成 */
					connection = (HttpURLConnection)url.openConnection();

					/* クッキー追加 */
					String cookies = info.cookies;
					if(null != cookies) {
						connection.addRequestProperty("Cookie", cookies);
					}

					/* レンジ指定 */
					if(0<totalSize) {
						// Example: 1048576 bytes already saved sends "Range: bytes=1048576-",
						// asking only for the rest.
						connection.addRequestProperty("Range", "bytes=" + totalSize + "-");
					}

					/* UAを設定 */
					connection.addRequestProperty("User-Agent", info.userAgent);

					/* 接続 */
					connection.connect();
					// Failures in connect or getResponseCode go to the IOException handler below.
					int response = connection.getResponseCode();
					{

						/* 実行中に変更 */
						info.state = 258;

						/* キャンセルか? */
						if(cancelled) {
							info.state = 1024;	/* キャンセル状態に変更 */
							return;
						}

						/* 接続結果判定 */
						if((HttpURLConnection.HTTP_OK != response)&&(HttpURLConnection.HTTP_PARTIAL != response)) {
							// Only 200 and 206 go on; any other status ends with 545.
							info.state = 545;
							return;
						}

						/* コンテントサイズ取得 */
						if(HttpURLConnection.HTTP_OK == response) {
							String cnvSize = connection.getHeaderField("Content-Length");
							if(null != cnvSize) {
								try {
									info.totalSize = Long.parseLong(cnvSize);
								}
								catch(NumberFormatException nfe) {
									info.totalSize = -1;
								}
							}
						}

						/* MIMEタイプ取得 */
						if(null	== info.mimeType) {
							String cnvType = null;
							String conType = connection.getHeaderField("Content-Type");
							if(null != conType) {
								// For these generic types the MIME type comes from the extension
								// of info.fileName: "report.pdf" looks up "pdf", while a name with
								// no dot or ending in a dot leaves it null.
								if(("application/octet-stream".equalsIgnoreCase(conType))||("text/plain".equalsIgnoreCase(conType))) {
									String ext = null;
									int lastDot = info.fileName.lastIndexOf('.');
									if((-1<lastDot)&&(lastDot != info.fileName.length() - 1)) {
										ext = info.fileName.substring(lastDot + 1);
										cnvType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
									}
								}
								else {
									// Parameters after ';' are dropped, so "text/html;
									// charset=UTF-8" becomes "text/html".
									int endPos = conType.indexOf(';');
									if(-1 != endPos) {
										cnvType = conType.substring(0, endPos);
									}
									else {
										cnvType = conType;
									}
								}
								info.mimeType	= cnvType;
							}

							/* Content-Disposition値を指定してファイル名取得 */
							info.fileName = resolveFileName(connection.getHeaderField("Content-Disposition"));

							/* ダウンロード待ち解除(さもなければ待つ) */
							service.reportNewDownload(this);
						}
						else {
							// When the MIME type was already known, the header is not consulted
							// and the name is only checked for collisions; the service is told
							// only if the name changed, or on API 29 and later.
							String oldName = info.fileName;
							info.fileName = resolveFileName(null);
							if(!info.fileName.equals(oldName) || DeviceUtils.isApi29OrLater()) {
								/* ダウンロード待ち解除(さもなければ待つ) */
								service.reportNewDownload(this);
							}
						}

						/* ファイルチェック */
						if(service.isUrlBlocked(this)) {
							// A blocked URL stops with 528 before the body stream is opened.
							info.state = 528;
							return;
						}
					}

					/* ダウンロード */
					input = connection.getInputStream();
					{
						BufferedOutputStream outputBuffer = null;
						OutputStream output = null;
						BufferedInputStream inputBuffer = null;

						// The visit is recorded only when isLocationAccepted returns true.
						FamilySmile fsmile = (FamilySmile)context;
						if(fsmile.isLocationAccepted()){
							fsmile.recordVisit(info.url);
						}

						try {
							if(DeviceUtils.isApi29OrLater()){
								// For a 206 response, "wa" on the URI and append mode on the file
								// keep the saved bytes; a 200 response overwrites from the start.
								outputBuffer = new BufferedOutputStream (context.getContentResolver().openOutputStream(Uri.parse(info.contentUri),(response == HttpURLConnection.HTTP_PARTIAL) ? "wa" : "w"));
							} else {
								output = new FileOutputStream(info.getFile(), (response == HttpURLConnection.HTTP_PARTIAL));
								outputBuffer = new BufferedOutputStream(output);
							}
							inputBuffer = new BufferedInputStream (input);

							byte[] buff			= new byte[4096];
							// Counting starts at the resume offset so info.currentSize covers the
							// whole file, not just this response.
							long   currentSize	= totalSize;
							long   listenedSize	= 0;
							long   currentTime  = System.currentTimeMillis();

							info.currentSize = currentSize;

							while(true) {

								/* バッファ読み込み */
								int readSize = -1;
								try {
									readSize = inputBuffer.read(buff);
								} catch (IOException e) {
									// A read failure with no network gives 259, which the next run
									// resumes with a Range request; with a network it gives 546.
									if (isNetworkConnected(context)) {
										info.state = 546;
									} else {
										info.state = 259;
									}
									Log.w("NS_FamilySmile", "[Download] Could not read input." , e);
									break;
								}
								// read returns -1 at end of stream, the only path that sets
								// success in this loop.
								if(0>readSize) {
									info.state = 512;	/* ダウンロード成功状態に変更 */
									break;
								}

								/* ファイル書き込み */
								try {
									outputBuffer.write(buff,0,readSize);
								} catch (IOException e){
									info.state = 547;
									break;
								}

								/* file size */
								currentSize += readSize;
								info.currentSize = currentSize;

								/* キャンセルか? */
								if(cancelled) {
									info.state = 1024;
									break;
								}

								/* 一定サイズかつ一定時間ごとに進捗をサービスに通知 */
								long downloadedSize = currentSize - listenedSize;
								// A report needs both 4096 new bytes and 1.5 seconds since the
								// last one; at 1000 bytes per second this first happens after the
								// fifth second (5000 bytes).
								if (4096L <= downloadedSize && 1500L <= (System.currentTimeMillis() - currentTime)){
									if(cancelled == false) {
										service.reportProgress(this);
									}
									listenedSize = info.currentSize;
									currentTime = System.currentTimeMillis();
								}
							}
						}
						catch (SecurityException sex){
							info.state = 547;	/* ダウンロード失敗状態に変更 */
						}
						catch (FileNotFoundException fex) {
							info.state = 547;	/* ダウンロード失敗状態に変更 */
						}
						finally {

							/* リソース解放 */
							if(null != inputBuffer) {
								try {
									inputBuffer.close();
								}
								catch(IOException ignore) {}
							}
							if(null != outputBuffer) {
								try {
									outputBuffer.close();
								}
								catch(IOException iex) {
									/* 書き切れなかった場合は失敗 */
									if(512 == info.state) {
										info.state = 547;
									}
								}
							}
							if(null != input) {
								try {
									input.close();
								}
								catch(Exception ignore) {}
								// Nulling input keeps the outer finally from closing it again.
								input = null;
							}
						}
					}
				}
				catch (IOException iex) {
					// As in the read loop, a failure with no network connected becomes resumable
					// 259, otherwise 546.
					if(isNetworkConnected(context)) {
						info.state = 546;
					}
					else {
						info.state = 259;
					}
				}
				catch (Exception ex) {
					// Any other exception, including runtime ones, ends as 546.
					info.state = 546;
				}
				finally {

					/* リソース解放 */
					if (null != input) {
						try {
							input.close();
						}
						catch(Exception ignore) {}
					}
					if (null != connection) {
						// disconnect runs on every path that reached openConnection.
						connection.disconnect();
					}
				}
			}
			finally {
				/* キャンセル時は一時ファイルを削除 */
				if(info.state == 1024 && DeviceUtils.isApi29OrLater()) {
					File file = info.getFile();
					if(file.exists() && file.isFile()) {
						file.delete();
					}
				}
			}
		}
		finally {
			// Runs after every path, so the service always receives the final state.
			service.reportResult(this);
		}
	}
}
