package jp.jalnoren.familysmile;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;

final class UrlKeyListener implements android.view.View.OnKeyListener {

    final MainActivity activity;
    final EditText input;

    UrlKeyListener(MainActivity activity, EditText input) {
        this.activity = activity;
        this.input    = input;
    }

    // Enter で入力した URL を開く
    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            InputMethodManager inputMethodManager = ((InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE));
            inputMethodManager.hideSoftInputFromWindow(this.input.getWindowToken(), 0);
            this.activity.handleUrlInput(URLUtil.guessUrl(this.input.getText().toString()));
        }
        return true;
    }

}
