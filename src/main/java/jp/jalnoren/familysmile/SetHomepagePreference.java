package jp.jalnoren.familysmile;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

class SetHomepagePreference extends EditTextPreference {

    /**
     * SettingsActivity sets this to the start page URL, or to an empty string when that URL's
     * scheme is not accepted; no method in this class reads it.
     */
    String url = null;

    final void setUrl(final String argUrl) {
        this.url = argUrl;
    }

    public SetHomepagePreference(final Context argContext) {
        super(argContext);
    }

    public SetHomepagePreference(final Context argContext, final AttributeSet attrs) {
        super(argContext, attrs);
    }

    public SetHomepagePreference(final Context argContext, final AttributeSet attrs, final int defStyle) {
        super(argContext, attrs, defStyle);
    }


    @Override
    protected final void onAddEditTextToDialogView(final View dialogView, final EditText editText) {
        super.onAddEditTextToDialogView(dialogView, editText);

        final ViewParent parent = editText.getParent();
        // The button goes into the EditText's parent, so without a ViewGroup parent there is
        // nowhere to add it.
        if(!(parent instanceof ViewGroup)) {
            return;
        }

        if(parent instanceof LinearLayout) {
            ((LinearLayout) parent).setGravity(Gravity.CENTER_HORIZONTAL);
        }
        final Button btn = new Button(getContext());
        btn.setText(R.string.pref_homepage_button_current);
        btn.setOnClickListener(new PageButtonClickListener(2, this));
        ((ViewGroup) parent).addView(btn, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The LinearLayout.LayoutParams casts rely on that parent being a LinearLayout. The margin
        // spaces the field above and below, and the button below.
        final int margin = getContext().getResources().getDimensionPixelSize(R.dimen.margin_dialog_contents);
        final ViewGroup.MarginLayoutParams lp = (LinearLayout.LayoutParams) editText.getLayoutParams();
        lp.setMargins(0, margin, 0, margin);
        editText.setLayoutParams(lp);

        final ViewGroup.MarginLayoutParams btnLp = (LinearLayout.LayoutParams) btn.getLayoutParams();
        btnLp.setMargins(0, 0, 0, margin);
        btn.setLayoutParams(btnLp);
    }

    static void applyHomepage(final SetHomepagePreference pref) {
        pref.closeDialog(true);
    }

    static void discardHomepage(final SetHomepagePreference pref) {
        pref.closeDialog(false);
    }

    /**
     * The base implementation saves the EditText's current text when positiveResult is true,
     * skipping the validation in the override below.
     */
    private void closeDialog(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);
    }

    @Override
    protected final void onDialogClosed(final boolean positiveResult) {
        if (!positiveResult) {
            super.onDialogClosed(positiveResult);
            return;
        }

        String inputUrl = getEditText().getText().toString();
        if (("".equals(inputUrl)) || (FamilySmile.hasSafeScheme(inputUrl))) {
            super.onDialogClosed(positiveResult);
            return;
        }

        final int idx = inputUrl.indexOf(':');
        if(-1 == idx) {
            inputUrl = "http://" + inputUrl;
            getEditText().setText(inputUrl);
            super.onDialogClosed(positiveResult);
            return;
        }

        // Reaching here means a colon with a scheme hasSafeScheme rejects. The base method is not
        // called, so nothing is saved until one of the dialog's listeners closes the edit.
        final TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.alertDialogIcon, outValue, true);

        new AlertDialog.Builder(getContext())
                .setIcon(outValue.resourceId)
                .setTitle(R.string.cfm_title)
                .setMessage(R.string.pref_homepage_cfm_invalid)
                .setPositiveButton(android.R.string.ok, new DialogActionListener(2, this))
                .setNegativeButton(android.R.string.cancel, new MainMenuClickListener(2, this))
                .show();
    }
}
