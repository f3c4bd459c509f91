/*
 * Dialog button handler that starts an AppReleaseRequestTask for the stored package name and
 * label, using the activity held by the owning GuideButtonClickListener. The dialog and button id
 * are ignored, so any button wired to it sends the request.
 */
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
        new AppReleaseRequestTask(owner.activity, packageName, label, 0).execute();
    }
}
