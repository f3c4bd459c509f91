/*
 * Button handler that ends one of three activities with a result, choosing by kind; the activity
 * passed in must be the type that kind casts to, or a ClassCastException follows. Kind 1 ends an
 * AppPrivacyPolicyActivity with result code 99, and kind 0 ends an AcceptLocationActivity with
 * RESULT_OK. Any other kind finishes a SelectAuthenticationActivity.
 */
package jp.jalnoren.familysmile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

final class ResultClickListener implements View.OnClickListener {

    public final int kind;
    final Activity activity;

    public ResultClickListener(final Activity argActivity, final int argKind) {
        this.kind = argKind;
        this.activity = argActivity;
    }

    @Override
    public final void onClick(final View v) {
        switch (kind) {
            case 1:
                final Intent result = new Intent();
                final AppPrivacyPolicyActivity policyActivity = (AppPrivacyPolicyActivity) activity;
                policyActivity.setResult(99, result);
                policyActivity.finish();
                break;


            default:
                final Intent result2 = new Intent();
                final SelectAuthenticationActivity sact = (SelectAuthenticationActivity) activity;
                FamilySmile app = (FamilySmile) sact.getApplicationContext();
                // Before returning RESULT_OK, this path clears the app's auth-selection flag, sets
                // UrlStore to mode 2 and tags the result with authtype "auid" for the activity
                // that started it for a result.
                app.setAuthSelectionNeeded(false);
                UrlStore.getInstance().setMode(2);

                Bundle extras = new Bundle();
                extras.putString("authtype", "auid");

                result2.putExtras(extras);

                sact.setResult(Activity.RESULT_OK, result2);
                sact.finish();
                break;


            case 0:
                final Intent result3 = new Intent();
                final AcceptLocationActivity aact = (AcceptLocationActivity) activity;
                aact.setResult(Activity.RESULT_OK, result3);
                aact.finish();
                
                break;

        }
    }

}
