/*
 * Plain LinearLayout whose type lets getView recognise and reuse the parent-folder row.
 */
package jp.jalnoren.familysmile;

import android.content.Context;
import android.widget.LinearLayout;

final class ParentFolderView extends LinearLayout {

	public ParentFolderView(Context context) {
		super(context);
	}

}
