package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import app.filter.AppRule;
import jp.jalnoren.familysmile.R;

/**
 * Adapter of the popular app list: the installed apps first, then the ones that are not installed.
 * Each row shows the app names and a block toggle whose clicks go to the list view as item clicks.
 */
public final class AppListAdapter extends BaseAdapter
{
    private final Context context;
    private final ArrayList<AppRule> enabledApps = new ArrayList<AppRule>();
    private final ArrayList<AppRule> disabledApps = new ArrayList<AppRule>();

    public AppListAdapter(Context context)
    {
        this.context = context;
    }

    public final void addEnabledApp(AppRule app)
    {
        enabledApps.add(app);
    }

    public final void addDisabledApp(AppRule app)
    {
        disabledApps.add(app);
    }

    @Override
    public final int getCount()
    {
        return enabledApps.size() + disabledApps.size();
    }

    @Override
    public final Object getItem(int position)
    {
        if (position < enabledApps.size())
        {
            return enabledApps.get(position);
        }
        return disabledApps.get(position - enabledApps.size());
    }

    @Override
    public final long getItemId(int position)
    {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        if (row == null)
        {
            row = LayoutInflater.from(context).inflate(R.layout.popular_applist_item, parent, false);
        }
        final AppRule app = (AppRule) getItem(position);

        final TextView name = (TextView) row.findViewById(R.id.applist_appitem_name);
        name.setText(TextUtils.join("\n", app.getAppNames()));
        name.setEnabled(app.isEnabled());

        // the list view (ClickableListView) turns the click into an item click of this position.
        final CompoundButton button = (CompoundButton) row.findViewById(R.id.applist_appitem_button);
        button.setChecked(app.isBlock());
        button.setTag(position);
        button.setOnClickListener((View.OnClickListener) parent);
        return row;
    }
}
