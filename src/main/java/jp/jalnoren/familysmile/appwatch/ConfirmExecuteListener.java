package jp.jalnoren.familysmile.appwatch;

import android.content.DialogInterface;

final class ConfirmExecuteListener implements DialogInterface.OnClickListener
{
    final GuideButtonClickListener owner;
    final String packageName;
    final String label;

    ConfirmExecuteListener(GuideButtonClickListener owner, String packageName, String label)
    {
        this.owner = owner;
        this.packageName = packageName;
        this.label = label;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        AppWatchBlockActivity a =  (AppWatchBlockActivity)owner.activity;
        String pkg_label = label;
        new AppReleaseRequestTask(a, packageName, pkg_label, 0).execute();
    }
}
