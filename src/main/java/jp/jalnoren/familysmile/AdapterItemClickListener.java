package jp.jalnoren.familysmile;

import android.view.View;

final class AdapterItemClickListener implements View.OnClickListener {

    final WindowItemView owner;
    final int position;

    AdapterItemClickListener(final WindowItemView owner, final int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(final View v) {
        WindowItemView my = owner;

        my.owner.owner.activity.getTabManager().removeWindow(position);
        my.owner.notifyDataSetChanged();
    }

}
