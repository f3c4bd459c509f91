/*
 * Builds a list of preset app rules from a named preference store and marks each rule enabled when
 * its package is found on the device. It then sorts the rules by order and shows enabled rules and
 * non-hidden disabled rules through an AppListAdapter, where a row click toggles the block flag.
 * The positive button copies each rule's block flag, names and package into a PopularAppList and
 * hands it to SaveAppSettingsTask, after a caution dialog if one is needed. Back, the action bar
 * home item and, below API 31, the home key all cancel without saving.
 */
package jp.jalnoren.familysmile.popularapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import value.primitive.JsonConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.jalnoren.familysmile.AccountStore;
import jp.jalnoren.familysmile.FamilySmile;
import jp.jalnoren.familysmile.R;

import app.filter.AppRule;
import app.filter.PopularAppList;
import filter.model.Request;
import adapter.AppListAdapter;
import support.DeviceUtils;

/**
 * Displays the popular app list and allows the user to select/deselect applications
 * that will be blocked by AppFilteringService.
 *
 */
public class PopularAppListActivity extends Activity
{
    // declare receiver for home key press event.
    private BroadcastReceiver receiver = null;
    /**
     * SaveAppSettingsTask also assigns its error dialog to this field; onStop dismisses whatever
     * is here and clears it.
     */
    AlertDialog alertDialog;
    /**
     * Set by SaveAppSettingsTask.onPreExecute; cleared by its onPostExecute or by onStop,
     * whichever runs first.
     */
    ProgressDialog progressDialog;

    /**
     * List of popular apps read from the settings.
     */
    private ArrayList appList = null;

    @Override
    protected final void onCreate (Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        setContentView ( R.layout.popular_applist);

        // Devices at API 35 or later get the title in the layout's own TextView; older ones set it
        // on the action bar.
        if ( DeviceUtils.isApi35OrLater() )
        {
            // use our customized layout.
            final TextView titleBar = ( TextView )findViewById ( R.id.title);
            titleBar.setText ( R.string.popular_applist_title);
        }
        else
        {
            // use the activity's action bar.
            final ActionBar actionBar = getActionBar();
            actionBar.setTitle( R.string.popular_applist_title );
        }

        // Each value in this store is an AppRule in JSON, and the keys are used only to fetch
        // those values; if the store is empty, no adapter is set on the list.
        final SharedPreferences prefs = DeviceUtils.getNamedPrefs ( getApplicationContext(), "SHARED_PREFS_POPULAR_APP_SETTINGS" );
        final Map<String, ?> prefsMap = prefs.getAll();
        if ((prefsMap != null)
                && ( prefsMap .size() > 0 ))
        {
            // create list which hold List of preset apps.
            appList = new ArrayList();
            final JsonConverter jsonConverter = new JsonConverter();
            for ( String key : prefsMap.keySet() )
            {
                final String temp = (String)prefsMap.get(key);
                final AppRule appKeyword = ( AppRule )jsonConverter.fromJson( AppRule.class, temp );
                // A rule starts disabled and becomes enabled only if its package has a launcher
                // activity or getPackageInfo finds it.
                appKeyword.setEnabled( false );
                final PackageManager pm = getPackageManager();
                if ( pm!=null )
                {
                    List<ResolveInfo> pkgAppsList = null;
                    try
                    {
                        // The launcher query and the package map below are rebuilt for every
                        // preference entry.
                        final Intent mainIntent = new Intent( Intent.ACTION_MAIN, null);
                        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        pkgAppsList = pm.queryIntentActivities( mainIntent, 0);
                    }
                    catch(Throwable t)
                    {
                        // If the query throws, pkgAppsList stays null and the rule is still added
                        // below, disabled and without names.
                        t.printStackTrace();
                    }
                    if ( pkgAppsList != null )
                    {
                        // group launcher labels by package name.
                        final Map<String,ArrayList<String>> appMap = new HashMap<String,ArrayList<String>>();
                        for ( ResolveInfo res : pkgAppsList )
                        {
                            // A package with two launcher activities labelled A and B ends up
                            // mapped to the list [A, B].
                            ArrayList<String> appNames = appMap.get ( res.activityInfo.packageName );
                            if (appNames == null)
                            {
                                appNames = new ArrayList<String>();
                            }
                            appNames .add ( res .loadLabel(pm).toString() )  ;
                            appMap .put ( res.activityInfo.packageName, appNames ) ;
                        }
                        final String packageName = appKeyword.getPackageName();
                        if (appMap.containsKey( packageName ))
                        {
                            // A package with launcher activities gets all their labels as its app
                            // names.
                            appKeyword.setAppNames ( appMap.get( packageName  ) );
                            appKeyword.setEnabled( true );
                        }
                        else
                        {
                            try
                            {
                                try
                                {
                                    // Covers an installed package with no launcher entry: its
                                    // application label is added as a name; NameNotFoundException
                                    // leaves the rule disabled.
                                    final PackageInfo pi = pm.getPackageInfo( packageName, PackageManager.GET_META_DATA ) ;
                                    final ApplicationInfo ai = pi.applicationInfo ;
                                    final String name = ai .loadLabel ( pm )  .toString() ;
                                    appKeyword .addAppName ( name );
                                    appKeyword.setEnabled( true );
                                }
                                catch( PackageManager.NameNotFoundException ex )
                                {
                                    // Ignore
                                }
                            }
                            catch(Throwable t)
                            {
                                t.printStackTrace();
                            }
                        }
                    }
                }
                // Every rule is added to the list, whether or not it was enabled.
                appList .add ( appKeyword );
            }
            // Sorts in ascending getOrder; for example, orders 3, 1, 2 come out as 1, 2, 3.
            Collections.sort ( appList, new AppOrderComparator() );

            // intialize application list adapter.
            final AppListAdapter adpt = new AppListAdapter(this);

            for ( Object cur : appList )
            {
                final AppRule curAppKeyword = ( AppRule )cur;
                // Enabled rules are always shown, while disabled rules are shown only when not
                // hidden; a disabled hidden rule never reaches the adapter and so is never sent.
                if ( !curAppKeyword.isEnabled() )
                {
                    if ( !curAppKeyword.isHide() )
                    {
                        adpt.addDisabledApp( curAppKeyword );
                    }
                }
                else
                {
                    adpt.addEnabledApp( curAppKeyword );
                }
            }

            final ListView appLV = ( ListView )findViewById(R.id.applist);
            appLV .setAdapter ( adpt );
            // Clicking a row whose view id is the item button flips that rule's block flag in
            // place, so processPositiveButton later reads the changed state from the same objects.
            appLV.setOnItemClickListener( new AppItemClickListener( adpt ) );
        }

        // Below API 31, a receiver for ACTION_CLOSE_SYSTEM_DIALOGS lets the home key cancel the
        // screen the same way Back does.
        if ( !DeviceUtils.isApi31OrLater() )
        {
            receiver = new HomeKeyReceiver(PopularAppListActivity.this );
            final IntentFilter eventFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(receiver, eventFilter);
        }
    }

    @Override
    protected final void onDestroy()
    {
        super.onDestroy();
        if ( receiver != null )
        {
            // The receiver is unregistered only when onCreate registered it.
            unregisterReceiver(receiver);
        }
    }

    /**
    * Processes a click from the positive button.
     *
     * @param v the View that received the click event.
    */
    public void processPositiveButton ( View v )
    {
        // initialize request to be sent.
        final PopularAppList reqData = new PopularAppList();

        final ListView appListView = ( ListView )findViewById( R.id.applist );
        // This is null when the preference store was empty; the loop below then collects nothing
        // and an empty request is built.
        final AppListAdapter selectedAppAdapter = ( AppListAdapter )appListView.getAdapter();

        // collect the non-null items of the adapter.
        final ArrayList list = new ArrayList();
        for ( int i=0;selectedAppAdapter != null && i<selectedAppAdapter.getCount();i++ )
        {
            final AppRule item = ( AppRule )selectedAppAdapter.getItem(i);
            if (item != null)
            {
                list.add(item);
            }
        }
        // get check status for all apps
        boolean needWarn = false;
        for ( int i=0;i<list.size();i++ )
        {
            final AppRule cur = ( AppRule ) list.get(i);
            // A fresh AppRule carries only the block flag, app names and package name, so order,
            // enabled and hide flags are not sent.
            final AppRule obj = new AppRule();
            obj .setBlock ( cur.isBlock() ? 1 : 0 );
            obj .setAppNames ( cur.getAppNames() );
            obj .setPackageName ( cur.getPackageName() );
            reqData .items .add (obj);
            // The warning is needed when any rule is both rating-blocked and marked caution-SNS
            // but the user left it unblocked.
            if ( cur.isRatingBlock()
                    && cur.isCautionSns()
                    && !cur.isBlock() )
            {
                needWarn = true;
            }
        }

        // Confirming runs ConfirmSaveListener, which fills in the version and affiliate key and
        // starts the same save task; the cancel button has no listener, so it only closes the
        // dialog and nothing is saved.
        if (needWarn)
        {
            // create apply optional app confirmation dialog.
            alertDialog = new AlertDialog.Builder(PopularAppListActivity.this).setCancelable(false)
                    .setMessage(R.string.popular_applist_cautionsns)
                    .setPositiveButton(R.string.popular_applist_cautionsns_confirm,
                            new ConfirmSaveListener(this, reqData))
                    .setNegativeButton(R.string.popular_applist_cautionsns_cancel,
                            null)
                    .create();
            alertDialog.show();
        }
        else
        {
            // The version and affiliate key are filled in just before sending, as
            // ConfirmSaveListener does on the warning path.
            final FamilySmile app = ( FamilySmile )getApplication();
            reqData.version = app.getAppVersion ();
            reqData.affiliateKey = AccountStore.getInstance().getAffiliateKey ();
            final SaveAppSettingsTask task = new SaveAppSettingsTask ( this );
            task.execute( new Request[] { reqData } );
        }
    }

    @Override
    public final void onBackPressed()
    {
        // Back discards any toggles that were not saved, with no confirmation.
        processNegativeButton( null );
    }

    /**
     * Closes the activity when the home button of the action bar is selected.
     * @param item the selected MenuItem
     * @return boolean true
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                processNegativeButton( null );
                break;
            }
        }
        // Returns true for every menu item, not only home.
        return true;
  }

    @Override
    protected final void onStop()
    {
        super.onStop();
        // After onStop, a save task that finishes later finds progressDialog null and skips the
        // dismissal.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
    * Processes a click from the negative button.
     *
     * @param v the view that accepted the event.
    */
    public void processNegativeButton (View v)
    {
        // RESULT_CANCELED tells the caller nothing was saved.
        setResult( Activity.RESULT_CANCELED );
        finish();
    }
}
