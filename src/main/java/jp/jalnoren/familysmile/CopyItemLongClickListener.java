/*
 * Offers a copy menu when one of two settings rows is long-pressed. Only Preference items keyed
 * "version" or "serial_no" get a dialog, titled for that item and listing the R.array.pref_copy
 * entries; the dialog is kept in settingsActivity.alertDialog.
 */
package jp.jalnoren.familysmile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

final class CopyItemLongClickListener implements AdapterView.OnItemLongClickListener {

	final SettingsActivity settingsActivity;
	final ListView listView;

	CopyItemLongClickListener(final SettingsActivity settingsActivity, final ListView listView) {
		this.settingsActivity = settingsActivity;
		this.listView = listView;
	}

	@Override
	public final boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The ListView's own adapter is used because ListView wraps its adapter when header views
		// exist, and the position passed here counts those headers.
		ListAdapter adapter = listView.getAdapter();

		Object item = adapter.getItem(position);
		if (!(item instanceof Preference)) {
			return false;
		}

		String key_id = ((Preference) item).getKey();
		AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity);
		DialogInterface.OnClickListener listener;
		if ("version".equals(key_id)) {
			builder.setTitle(R.string.version);
			listener = new DialogActionListener(3, this);

		} else if ("serial_no".equals(key_id)) {
			builder.setTitle(R.string.pref_serial_key);
			listener = new ExitDialogClickListener(2, this);

		} else {
			// Returning false leaves the long press unconsumed for every other key, while the true
			// at the end consumes it.
			return false;
		}

		builder.setItems(R.array.pref_copy, listener);
		settingsActivity.alertDialog = builder.create();
		settingsActivity.alertDialog.show();
		return true;
	}
}
