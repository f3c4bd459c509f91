package jp.jalnoren.familysmile;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;

import support.DeviceUtils;

public final class TokenCallback implements OnSuccessListener<InstanceIdResult> {
    RegistrationIntentService service;

    @Override
    public void onSuccess(InstanceIdResult result) {
        String token;

        try {
            token = result.getToken();
            String accountId = AccountStore.getInstance().getAccountId();
            // The token is sent on a new thread, and only when an account id is set.
            if (!accountId.equals("")) {
                new Thread(new DispatchRunnable(this, token, 1)).start();
            }
        } catch (Exception e) {
            Log.e("NS_FamilySmile", "Failed to get token=", e);
            // service must be set before this callback runs.
            SharedPreferences namedPrefs = DeviceUtils.getNamedPrefs(service.getApplicationContext(), "SHARED_PREFS_REGID");
            // In direct boot mode the failure is recorded, so the token is fetched again after
            // boot completes. commit writes it at once.
            if (namedPrefs.getBoolean("is_directboot_mode", false)) {
                namedPrefs.edit().putBoolean("get_token_after_boot_completed", true).commit();
            }
        }
    }
}
