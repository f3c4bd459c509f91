/*
 * Plain ScrollView subtype that holds the inflated certificate details.
 */
package jp.jalnoren.familysmile;

import android.content.Context;
import android.widget.ScrollView;

final class CertificateView extends ScrollView
{
	public CertificateView(Context context) {
		super(context);
	}
}
