package jp.jalnoren.familysmile;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * ウィンドウごとの WebChromeClient。
 * 進捗、タイトル、アイコン、全画面動画、ファイル選択を MainActivity に伝える。
 */
final class WindowWebChromeClient extends WebChromeClient
{
	final WebWindow window;

	WindowWebChromeClient(WebWindow window)
	{
		this.window = window;
	}

	@Override
	public final void onProgressChanged(WebView view, int newProgress)
	{
		if(!WebWindow.isCurrentWindow(window))
			return;
		ProgressBar progress = (ProgressBar) window.tabManager.getActivity().findViewById(R.id.progress);
		if(progress != null)
			progress.setProgress(newProgress);
	}

	@Override
	public final void onReceivedTitle(WebView view, String title)
	{
		window.tabManager.getActivity().updateTitle(view, title);
	}

	@Override
	public final void onReceivedIcon(WebView view, Bitmap icon)
	{
		window.tabManager.getActivity().updateFavicon(view, icon);
	}

	@Override
	public final void onShowCustomView(View view, CustomViewCallback callback)
	{
		window.tabManager.getActivity().showCustomView(view, callback);
	}

	@Override
	public final void onHideCustomView()
	{
		window.tabManager.getActivity().exitFullscreenVideo();
	}

	@Override
	public final View getVideoLoadingProgressView()
	{
		return window.tabManager.getActivity().getVideoLoadingView();
	}

	@Override
	public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams)
	{
		window.tabManager.getActivity().openFileChooser(filePathCallback, null, null);
		return true;
	}
}
