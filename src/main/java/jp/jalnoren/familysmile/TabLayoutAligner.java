/*
 * One-shot layout listener that places a tab view once its width is known. It shifts the view by
 * its index so that neighbouring tabs overlap by tab_lap_margin.
 */
package jp.jalnoren.familysmile;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

final class TabLayoutAligner implements ViewTreeObserver.OnGlobalLayoutListener
{
	final View view;

	final TabPagerLayout owner;

	TabLayoutAligner(TabPagerLayout owner, View v)
	{
		this.owner = owner;

		view = v;
	}

	@Override
	public final void onGlobalLayout()
	{
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Example: width 200 px, lap margin 20 px and tab index 2 give a left margin of (200-20)*2
		// = 360 px.
		int width = view.getWidth();
		Resources resources = owner.getResources();
		int lapMargin = resources.getDimensionPixelSize(R.dimen.tab_lap_margin);

		// タブの位置に応じて左マージンを設定する。
		lp.leftMargin = (width - lapMargin) * owner.getTabIndex(view);

		view.setLayoutParams(lp);
		// The listener removes itself from tabContainer's observer after the first layout, so the
		// margin is set only once.
		owner.tabContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}

}
