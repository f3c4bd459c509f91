package jp.jalnoren.familysmile.popularapp;

import android.view.View;
import android.widget.AdapterView;

import jp.jalnoren.familysmile.R;

import app.filter.AppRule;
import adapter.AppListAdapter;

/**
 * Handles click events on items in the application names list.
 *
 */
final class AppItemClickListener implements AdapterView.OnItemClickListener
{
    final AppListAdapter adpt;

    AppItemClickListener(AppListAdapter adpt)
    {
        super();
        this.adpt = adpt ;
    }

    @Override
    public final void onItemClick( AdapterView< ? > parent, View view, int position, long id)
    {
        final int viewId = view.getId();
        // Only clicks on the item's button toggle blocking. Clicks anywhere else on the row fall
        // to default and do nothing.
        switch(viewId)
        {
            case R.id .applist_appitem_button:
            {
                // get the application keyword of the selected item.
                final AppRule cur = ( AppRule )adpt.getItem( position );
                // toggle the block flag.
                cur .setBlock ( (cur.isBlock())? 0: 1 );
                // Redraws the rows so the new block state shows at once.
                adpt.notifyDataSetChanged();
                break;
            }
            default:
                break;
        }
    }
}
