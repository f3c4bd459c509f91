/*
 * Handles the OK button of the release confirmation dialog by running an AppReleaseRequestTask for
 * the owner's warning activity with the stored package name and label.
 */
package jp.jalnoren.familysmile.appwatch;

import android.content.DialogInterface;

final class ConfirmReleaseClickListener implements
		DialogInterface.OnClickListener {
	final ReleaseDialogClickListener owner;
	final String packageLabel, packageName;

	ConfirmReleaseClickListener(ReleaseDialogClickListener owner,
			String packageName, String packageLabel) {
		this.owner = owner;
		this.packageName = packageName;
		this.packageLabel = packageLabel;
	}

	/**
	 * Type 1 selects the AppWatchWarnActivity path in the task.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		new AppReleaseRequestTask(this.owner.activity, this.packageName,
				this.packageLabel, 1).execute(new Void[0]);
	}
}
