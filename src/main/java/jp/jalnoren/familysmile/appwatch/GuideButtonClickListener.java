/*
 * Click handler shared by four screens, with actionType choosing both the behaviour and the
 * activity type it casts to. Type 0 sends the user to accessibility settings when the service is
 * off, then closes the guide with RESULT_OK. Type 1 asks for confirmation of a release request for
 * the blocked app. Type 2 shows a warning details dialog. Any other value opens background-data
 * settings while Data Saver is on, and otherwise closes the guide. Dialogs built here are stored
 * in fields of the owning activity.
 */
package jp.jalnoren.familysmile.appwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import jp.jalnoren.familysmile.R;
import support.DeviceUtils;

final class GuideButtonClickListener implements View.OnClickListener {
    public final int actionType;
    final Activity activity;

    @Override
    public final void onClick(View view) {
        // Each case casts activity, so a type paired with the wrong activity throws
        // ClassCastException.
        switch(actionType) {
            case 0:
                {
                    AccessibilityGuideActivity accessact = (AccessibilityGuideActivity) activity;
                    if (DeviceUtils.isAccessibilityServiceDisabled(accessact.getApplicationContext(), accessact.getPackageName())) {
                        FSAccessibilityService.requestHome();
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        accessact.startActivity(intent);
                    }
                    // RESULT_OK is returned whether or not settings were opened, so the caller
                    // gets success even when the service was already enabled.
                    accessact.setResult(Activity.RESULT_OK);
                    accessact.finish();
                    break;
                }

            case 1:
                {
                    AppWatchBlockActivity watchact = (AppWatchBlockActivity) activity;
                    // Package and display label come from the intent that launched the block
                    // activity; the label fills the placeholder in the dialog message.
                    String packageName = watchact.intent.getStringExtra("pkg");
                    String label = watchact.intent.getStringExtra("pkglabel");
                    watchact.blockDialog =
                        (new AlertDialog.Builder(watchact))
                        .setTitle(R.string.release_request_app_dialog_title)
                        .setMessage(watchact.getString(R.string.release_request_app_dialog_desc, label))
                        .setPositiveButton(android.R.string.ok, new ConfirmExecuteListener(this, packageName, label))
                        .setNegativeButton(android.R.string.cancel, new DialogButtonListener(0))
                        .create();
                    watchact.blockDialog.show();
                    break;
                }

            case 2:
                {
                    AppWatchWarnActivity actwarn = (AppWatchWarnActivity) activity;
                    actwarn.detailDialog =
                        (new AlertDialog.Builder(actwarn))
                        .setTitle(R.string.warn_detail_dialog_title)
                        .setMessage(R.string.warn_app_dialog_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                    actwarn.detailDialog.show();
                    break;
                }
            default:
                {
                    DataSaverGuideActivity dataguide = (DataSaverGuideActivity) activity;
                    // With Data Saver off there is nothing to change, so the guide returns
                    // RESULT_OK at once.
                    if (DeviceUtils.isDataSaverActive(dataguide.getApplicationContext())) {
                        if (!DeviceUtils.hasRealTasksPermission(
                            dataguide.getApplicationContext())) {
                            // requestSettings on the accessibility service is called only when
                            // real task access is missing.
                            FSAccessibilityService.requestSettings();
                        }
                        Uri uri = Uri.parse("package:" + dataguide.getPackageName());
                        // Request code 1 marks the return from the per-app background-data
                        // settings screen.
                        dataguide.startActivityForResult(
                            new Intent(
                                "android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS",
                                uri
                        ), 1);
                    } else {
                        dataguide.setResult(Activity.RESULT_OK);
                        dataguide.finish();
                    }
                    break;
                }
        }
    }

    public GuideButtonClickListener(Activity activity, int type) {
        actionType = type;
        this.activity = activity;
    }
}
