package jp.jalnoren.familysmile;

import android.content.DialogInterface;

public final class FinishActivityListener implements DialogInterface.OnClickListener {

    public FinishActivityListener(MainActivity activity) {
        this.activity = activity;
    }

    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.finish();
    }
}
