package jp.jalnoren.familysmile.popularapp;

import android.content.DialogInterface;

import jp.jalnoren.familysmile.AccountStore;
import jp.jalnoren.familysmile.FamilySmile;

import app.filter.PopularAppList;
import filter.model.Request;

/**
 * Proceeds with the save after the user confirms the warning dialog.
 *
 */
final class ConfirmSaveListener implements DialogInterface.OnClickListener
{
    // the activity.
    final PopularAppListActivity activity;
    // request to be sent to the server.
    final PopularAppList request;

    ConfirmSaveListener(PopularAppListActivity activity, PopularAppList request)
    {
        super();
        this.activity = activity ;
        this.request = request ;
    }

    /**
     * Fills in the version and affiliate key at send time, as the no-warning path of
     * processPositiveButton does, then starts the save.
     */
    @Override
    public final void onClick( DialogInterface dialog, int which)
    {
        final FamilySmile app = ( FamilySmile )activity.getApplication();
        request.version = app.getAppVersion ();
        request.affiliateKey = AccountStore.getInstance().getAffiliateKey ();
        new SaveAppSettingsTask ( activity ).execute( new Request[] { request } );
    }
}
