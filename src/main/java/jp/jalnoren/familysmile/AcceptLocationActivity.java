/*
 * Shows the accept/decline layout as a window without a title that touches outside do not close.
 * On a small-screen device held upright the window fills the screen; otherwise it is three
 * quarters of the display.
 */
package jp.jalnoren.familysmile;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;

import support.DeviceUtils;

public class AcceptLocationActivity extends Activity {

	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The size depends on orientation, so it is worked out again here after a rotation.
		adjustWindowSize();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE); 	// タイトルを表示しない設定です。
		setContentView(R.layout.accept_location);
		super.setFinishOnTouchOutside(false);

		adjustWindowSize();

		findViewById(R.id.button_accept).setOnClickListener(new ResultClickListener(this, 0));
		findViewById(R.id.button_decline).setOnClickListener(new PermissionClickListener(this, 0));
	}

	@Override
	public final void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	/**
	 * ウィンドウサイズを調整します。
	 */
	private void adjustWindowSize() {
		if (!DeviceUtils.isLargeScreen(getApplicationContext()) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// スマートフォンの場合
			// 縦向きの時は全画面に
			getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		} else {
			// 横向き、または、タブレットの場合
			// 画面の3/4の大きさで表示
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			// The division runs before the multiplication and truncates, so a 1080-pixel display
			// gives 1080 / 4 = 270, then 270 * 3 = 810.
			int width = display.getWidth() / 4 * 3;
			int height = display.getHeight() / 4 * 3;
			getWindow().setLayout(width, height);
		}
	}
}
