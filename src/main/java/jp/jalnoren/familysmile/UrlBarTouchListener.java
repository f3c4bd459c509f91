/*
 * Turns touches on the location bar into three actions. A tap on the URL text opens an inline
 * search field prefilled with the URL, a tap right of the text stops or reloads the active page,
 * and a hold past the system long-press timeout delivers message 100 to LongPressMenuHandler. The
 * two flags record what the pending release should do, and they are cleared after every release or
 * cancel.
 */
package jp.jalnoren.familysmile;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

final class UrlBarTouchListener implements View.OnTouchListener {

	private Handler handler;
	private boolean tappedBeyondUrl;
	boolean openSearchOnRelease;
	final MainActivity mainActivity;

	UrlBarTouchListener(final MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		this.handler = new LongPressMenuHandler(this, 1);
	}

	// ロングプレスでメニューを開くので、指を離したときに検索欄を開かない。
	final void beforeLongPress() {
		openSearchOnRelease = false;
	}

	@Override
	public final boolean onTouch(final View v, final MotionEvent event) {
		MainActivity activity = mainActivity;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				View textView = activity.findViewById(R.id.text_url);
				// The touch x, measured from this view, is compared with text_url's right edge,
				// measured from its parent, so both must share one coordinate space.
				if (event.getX() > textView.getRight()) {
					tappedBeyondUrl = true;
				} else {
					openSearchOnRelease = true;
					handler.sendMessageDelayed(handler.obtainMessage(100),
							ViewConfiguration.getLongPressTimeout());
				}
				break;
			}
			case MotionEvent.ACTION_UP:
				if (openSearchOnRelease) {
					activity.findViewById(R.id.locationbar)
						.setVisibility(View.GONE);
					SearchView searchView =
							(SearchView) activity.findViewById(R.id.searchView);
					searchView.setVisibility(View.VISIBLE);
					searchView.setQuery(((TextView)activity.findViewById(R.id.text_url)).getText(), false);
					searchView.requestFocus();
					// The SearchView's inner text field is looked up by its framework id name so
					// that all of its text can be selected.
					EditText editText = (EditText) searchView
							.findViewById(
									searchView.getContext().getResources()
											.getIdentifier("android:id/search_src_text",
													null, null));
					editText.selectAll();
					// キーボードを表示する
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

				} else if (tappedBeyondUrl) {
					WebWindow window = activity.tabManager.getActiveWindow();
					if (window != null) {
						if (window.isLoading()) {
							activity.stopLoading();
						} else {
							activity.reloadCurrentPage();
						}
					}
				}
            // ACTION_UP has no break and falls into this case, so every release also clears both
            // flags and removes the pending long-press message.
            case MotionEvent.ACTION_CANCEL:
                openSearchOnRelease = false;
                tappedBeyondUrl = false;
                handler.removeMessages(100);
		}
		// Returning true consumes every event, including moves, which leave the state unchanged.
		return true;
	}
}
