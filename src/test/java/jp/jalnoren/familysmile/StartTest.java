package jp.jalnoren.familysmile;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallShowsTheTermsThenAsksForPermissions() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult terms = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AppPrivacyPolicyActivity.class.getName(), terms.intent.getComponent().getClassName());

        AppPrivacyPolicyActivity policy = Robolectric.buildActivity(AppPrivacyPolicyActivity.class, terms.intent).setup().get();
        policy.findViewById(R.id.button_accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());

        shadowOf(main).receiveResult(terms.intent, Activity.RESULT_OK, shadowOf(policy).getResultIntent());
        assertArrayEquals(new String[]{"android.permission.READ_PHONE_NUMBERS"},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }
}
