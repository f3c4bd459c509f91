package jp.jalnoren.familysmile;

import android.view.View;

final class CloseWindowClickListener implements View.OnClickListener {

    final WindowItemView owner;
    final int position;

    CloseWindowClickListener(final WindowItemView owner, final int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(final View v) {
        owner.owner.owner.activity.getTabManager().removeWindow(position);
        owner.owner.notifyDataSetChanged();
    }

}
