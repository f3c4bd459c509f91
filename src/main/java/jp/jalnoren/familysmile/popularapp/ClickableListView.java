package jp.jalnoren.familysmile.popularapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that forwards clicks on its child views as item clicks, using the view's tag as the position.
 *
 */
public class ClickableListView extends ListView implements View.OnClickListener
{
    public ClickableListView( Context context, AttributeSet attrs )
    {
        super ( context, attrs);
    }

    @Override
    public final void onClick( View v )
    {
        // The view's tag must hold the row position as an Integer. The view id is passed as the
        // item id.
        super.performItemClick( v, ( int )v.getTag(),  v.getId () );
    }
}
