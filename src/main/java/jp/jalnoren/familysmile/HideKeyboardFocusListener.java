/*
 * Hides the soft keyboard when a view loses focus, using the stored EditText's window token;
 * gaining focus does nothing.
 */
package jp.jalnoren.familysmile;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class HideKeyboardFocusListener implements android.view.View.OnFocusChangeListener {

    final MainActivity activity;
    final EditText input;

    HideKeyboardFocusListener(MainActivity activity, EditText input) {
        this.activity = activity;
        this.input    = input;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            InputMethodManager inputMethodManager = ((InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE));
            // The token comes from the stored input, not the view argument, so the listener may be
            // attached to a different view.
            inputMethodManager.hideSoftInputFromWindow(this.input.getWindowToken(), 0);
        }
    }

}
