// Stand-in for the Android host's launcher (run by ./start): Robolectric starts the app from its manifest as
// Android would, against the stand-in server, and this prints what is on the screen.
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import filter.model.FilterRequest;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(0);
        System.setProperty(FilterRequest.SERVER_SETTING, server.url());
        try {
            String url = System.getProperty("start.url", "");
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            if (!url.isEmpty()) {
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
            }
            Activity front = launch(intent);
            // follow the activities the app starts, as the host would bring them to the front
            for (Intent next; (next = shadowOf(front).getNextStartedActivity()) != null && next.getComponent() != null; ) {
                front = launch(next);
            }
            ShadowLooper.idleMainLooper();
            System.out.println("Activity: " + front.getClass().getName());
            print(front.getWindow().getDecorView(), "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        } finally {
            System.clearProperty(FilterRequest.SERVER_SETTING);
            server.stop();
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof Button) {
            System.out.println(indent + "Button: " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "Text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
