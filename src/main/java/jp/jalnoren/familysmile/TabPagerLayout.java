package jp.jalnoren.familysmile;

import android.content.Context;
import android.view.View;

/**
 * 大画面用タブバーのビュー。
 * タブを重ねて並べる TabFrameLayout を横スクロールで表示する。
 */
final class TabPagerLayout extends ScrollTabBarView
{
	/** 選択しているタブの位置。 */
	int selectedIndex;

	final TabFrameLayout tabContainer;

	TabPagerLayout(Context context)
	{
		super(context, null);
		tabContainer = new TabFrameLayout(this, context);
		addView(tabContainer);
	}

	final int getTabIndex(View tab)
	{
		return tabContainer.indexOfChild(tab);
	}
}
