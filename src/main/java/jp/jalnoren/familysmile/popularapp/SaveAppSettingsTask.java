/*
 * Performs the save in three steps. onPreExecute puts a non-cancelable progress dialog into the
 * activity's progressDialog field. doInBackground sends the first request to the account's server
 * and returns a FilterState. onPostExecute dismisses the dialog and then either shows an error
 * alert or writes the returned preset into three preference stores, starts the filtering services
 * and finishes the activity with RESULT_OK. The request field carries the user's block choices
 * from the background step to the result step.
 */
package jp.jalnoren.familysmile.popularapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.HashSet;

import jp.jalnoren.familysmile.AccountStore;
import jp.jalnoren.familysmile.FamilySmile;
import jp.jalnoren.familysmile.R;
import jp.jalnoren.familysmile.appwatch.AppFilteringService;
import jp.jalnoren.familysmile.appwatch.FSAccessibilityService;

import app.filter.AppRule;
import app.filter.FilterPreset;
import app.filter.FilterState;
import app.filter.PopularAppsRequest;
import app.filter.PopularAppList;
import filter.model.Request;
import support.DeviceUtils;

/**
 * Sends a request to the server to save the application settings.
 *
 */
final class SaveAppSettingsTask extends AsyncTask
{
    /**
     * The activity's dialog fields are read and replaced from the UI-thread callbacks.
     */
    final PopularAppListActivity activity;
    // the request sent by doInBackground, used when the result arrives.
    private PopularAppList request = null;

    SaveAppSettingsTask( PopularAppListActivity activity )
    {
        super();
        this.activity = activity ;
    }

    @Override
    protected final Object doInBackground( Object[] params )
    {
        // Callers pass a one-element Request array holding a PopularAppList; only element 0 is
        // used.
        final Request[] requests = ( Request[] ) params;
        // store list of application keywords in List.
        this.request = ( PopularAppList ) requests [ 0 ];
        // The endpoint path is appended to the account's configured server URL.
        final String url = AccountStore.getInstance().getServerUrl() + "/manage/service/popularApp.php";
        // send request to the server and wait for response.
        return new PopularAppsRequest(url, null).sendRequest( requests[ 0 ] );
    }

    @Override
    protected final void onPostExecute( Object result)
    {
        final FilterState myResult = ( FilterState ) result;
        // dismiss progress dialog.
        if ( activity.progressDialog != null )
        {
            // The dialog is dismissed and cleared only while it is showing; otherwise the field is
            // left as it is.
            if ( activity.progressDialog.isShowing() )
            {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
        }
        // if data could not be saved to the server.
        if (myResult.success ==false)
        {
            try
            {
                // A 500 or 503 response shows the maintenance message; any other failure code,
                // such as 404, shows release_request_err1.
                int msgid = (( myResult.responseCode == 500 )
                        || ( myResult.responseCode == 503) )
                ? R.string.admin_login_error_maintenance
                : R.string.release_request_err1;
                // Stored on the activity so onStop can dismiss it; the activity stays open on
                // failure.
                activity.alertDialog = new AlertDialog.Builder( activity ).setCancelable( false )
                    .setMessage( msgid )
                    .setPositiveButton( android.R.string.ok, new NoOpClickListener() ).create();
                activity.alertDialog.show();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            final FamilySmile context = ( FamilySmile )activity.getApplicationContext() ;

            // collect the packages the user chose to block.
            final HashSet<String> appBlock = new HashSet<String>();
            // Uses the request saved in doInBackground, so the blocked set matches exactly what
            // was sent.
            for ( Object obj : request.items )
            {
                final AppRule appRule = ( AppRule ) obj;
                if ( appRule.isBlock() )
                {
                    appBlock.add ( appRule.getPackageName() );
                }
            }
            final FilterPreset filterPreset = ( FilterPreset )myResult.settings;

            final Context appContext = context.getApplicationContext();
            final SharedPreferences prefs = DeviceUtils.getNamedPrefs( appContext, "SHARED_PREFS_APPS" );
            final SharedPreferences.Editor ed1 = prefs.edit();
            // In SHARED_PREFS_APPS, preset apps are written as allow and excluded URLs as
            // white_allow, overwriting any existing values for the same keys.
            for ( String key : ( HashSet<String> ) filterPreset.apps )
            {
                ed1.putString ( key, "allow" );
            }
            for ( String key : ( HashSet<String> ) filterPreset.excludedUrls )
            {
                ed1.putString ( key, "white_allow" );
            }
            // set default to block if user has not specified.
            for ( String key  : appBlock )
            {
                // contains reads the stored values and not this editor's pending puts, so removal
                // applies only to blocked packages that were already stored.
                if ( prefs .contains( key ) )
                {
                    ed1.remove( key );
                }
            }
            ed1.commit();
            // In SHARED_PREFS_WARN_APPS, stored entries for blocked packages and preset domains
            // are removed, then included URLs are written as warn.
            final SharedPreferences prefs2 = DeviceUtils.getNamedPrefs( appContext, "SHARED_PREFS_WARN_APPS" );
            final SharedPreferences.Editor ed2 = prefs2.edit();
            for ( String key  : appBlock )
            {
                if ( prefs2 .contains( key ) )
                {
                    ed2.remove ( key );
                }
            }
            for ( String key  : ( HashSet<String> ) filterPreset.domains )
            {
                if ( prefs2 .contains( key ) )
                {
                    ed2.remove ( key );
                }
            }
            for ( String key : ( HashSet<String> ) filterPreset.includedUrls )
            {
                ed2.putString ( key,  "warn" );
            }
            ed2.commit();

            // Category keys are added as reserve; existing entries in this store are not cleared
            // first.
            final SharedPreferences prefs3 = DeviceUtils.getNamedPrefs( appContext, "SHARED_PREFS_RESERVE_APPS" );
            final SharedPreferences.Editor ed3 = prefs3.edit();
            for ( String key  : ( HashSet<String> ) filterPreset.categories )
            {
                ed3.putString ( key,  "reserve" );
            }
            ed3.commit();

            // start AppFilteringService.
            final Intent start = new Intent(context, AppFilteringService.class);
            start.setFlags( 1 );
            context.startService(start);

            // start FSAccessibilityService when the permission check fails.
            if ( !DeviceUtils.hasRealTasksPermission( activity .getApplicationContext() ) )
            {
                final Intent accessibilityIntent = new Intent (context, FSAccessibilityService.class);
                activity .startService ( accessibilityIntent );
            }

            // RESULT_OK is set only on this success path, after all three stores are committed.
            activity.setResult( Activity.RESULT_OK );
            activity .finish () ;
        }
    }

    @Override
    protected final void onPreExecute()
    {
        // The dialog is not cancelable, so the user cannot close it; it goes away in onPostExecute
        // or in the activity's onStop.
        activity.progressDialog = ProgressDialog.show(
                activity, // context
                null, // title
                activity .getString( R.string.popular_applist_dialog_prog ), // message
                false, // indeterminate
                false, // cancelable
                null);
    }
}
