package jp.jalnoren.familysmile;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.EditText;

final class UrlKeyListener implements android.view.View.OnKeyListener {

    final MainActivity activity;
    final EditText input;

    UrlKeyListener(MainActivity activity, EditText input) {
        this.activity = activity;
        this.input    = input;
    }

    // Enter で入力した URL を開く。URL でなければ検索する
    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            InputMethodManager inputMethodManager = ((InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE));
            inputMethodManager.hideSoftInputFromWindow(this.input.getWindowToken(), 0);
            String text = this.input.getText().toString();
            if (Patterns.WEB_URL.matcher(text).matches()) {
                this.activity.handleUrlInput(URLUtil.guessUrl(text));
            } else { // 語句は検索(SearchQueryListener と同じ)
                this.activity.startActivity(new Intent(this.activity, MainActivity.class)
                        .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text));
            }
        }
        return true;
    }

}
