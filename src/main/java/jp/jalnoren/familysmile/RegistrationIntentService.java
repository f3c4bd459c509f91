/*
 * Requests the Firebase instance ID on the IntentService worker thread and hands the result to a
 * TokenCallback bound to this service. The request is asynchronous, so onHandleIntent returns
 * before the token arrives; only a synchronous failure is handled here.
 */
package jp.jalnoren.familysmile;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import support.DeviceUtils;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            FirebaseInstanceId iid = FirebaseInstanceId.getInstance();
            Task<InstanceIdResult> task = iid.getInstanceId();
            TokenCallback callback = new TokenCallback();
            callback.service = this;
            task.addOnSuccessListener(callback);
        } catch (Exception e) {
            Log.e("NS_FamilySmile", "Failed to get token.", e);
            Context ctx = getApplicationContext();
            // A failure is recorded only in direct-boot mode, by setting
            // get_token_after_boot_completed in the SHARED_PREFS_REGID preferences with a
            // synchronous commit.
            SharedPreferences prefs = DeviceUtils.getNamedPrefs(ctx, "SHARED_PREFS_REGID");
            if (prefs.getBoolean("is_directboot_mode", false))
                prefs.edit().putBoolean("get_token_after_boot_completed", true).commit();
        }
    }
}
