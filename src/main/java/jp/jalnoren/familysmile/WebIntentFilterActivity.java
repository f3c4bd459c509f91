/*
 * Forwards the incoming intent, with its action, data and extras, to MainActivity by re-addressing
 * it, then finishes at once; onNewIntent does the same when an existing instance receives another
 * intent.
 */
package jp.jalnoren.familysmile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WebIntentFilterActivity extends Activity {

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
