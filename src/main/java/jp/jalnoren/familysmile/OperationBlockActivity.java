/*
 * Shows a blocking screen with only the block message and a terminate button. The app details and
 * message-to-parent parts of the block_app layout are hidden. Pressing Back finishes the activity.
 * If the activity was launched with a "pkg" extra, Back also sends the user to the home screen and
 * asks the system to kill that package's background processes.
 */
package jp.jalnoren.familysmile;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class OperationBlockActivity extends Activity {

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.block_app);
        TextView message = findViewById(R.id.message_block);
        message.setText(R.string.block_message);
        message = findViewById(R.id.message_block_detail);
        message.setText("");
        message = findViewById(R.id.message_block_detail_footer);
        message.setText("");
        findViewById(R.id.app_info).setVisibility(View.GONE);
        findViewById(R.id.to_parent_message_layout).setVisibility(View.GONE);
        message = findViewById(R.id.message_block_to_parent);
        message.setVisibility(View.GONE);
        Button button = findViewById(R.id.button_terminate);
        // The terminate button's behaviour comes from NavigationClickListener with mode 2.
        OnClickListener listener = new NavigationClickListener(this, 2);
        button.setOnClickListener(listener);
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        finish();
        // Runs after finish, so the home launch and process kill happen as this activity goes
        // away.
        sendHomeAndKillApp();
    }

    final void sendHomeAndKillApp() {
        Intent intent = getIntent();
        // Without the launching intent or its "pkg" extra, nothing happens beyond the back
        // navigation.
        if (intent == null)
            return;
        String pkg = intent.getStringExtra("pkg");
        if (pkg == null)
            return;
        moveTaskToBack(true);
        Intent homeActivity = new Intent(Intent.ACTION_MAIN);
        homeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        homeActivity.addCategory(Intent.CATEGORY_HOME);
        startActivity(homeActivity);
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // killBackgroundProcesses affects only processes not in the foreground, which is why the
        // home screen is brought up first.
        am.killBackgroundProcesses(pkg);
    }
}
