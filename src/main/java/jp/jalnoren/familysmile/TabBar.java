package jp.jalnoren.familysmile;

import android.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;

/**
 * 大画面用のタブバー。
 * アクションバーのカスタムビューに、各ウィンドウのタブビューを並べる。
 */
final class TabBar implements View.OnClickListener
{
	final MainActivity activity;

	final TabPagerLayout pager;

	TabBar(MainActivity activity, ActionBar actionBar)
	{
		this.activity = activity;
		pager = new TabPagerLayout(activity);
		actionBar.setCustomView(pager, new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	final int getCount()
	{
		return pager.tabContainer.getChildCount();
	}

	final int getSelectedTab()
	{
		return pager.selectedIndex;
	}

	/*
	 * タブを末尾に追加して選択する。
	 */
	final void addTab(View tab)
	{
		pager.tabContainer.addView(tab);
		tab.setOnClickListener(this);
		selectTab(getCount() - 1);
		alignTabs();
	}

	final void removeTab(int index)
	{
		pager.tabContainer.removeViewAt(index);
		alignTabs();
	}

	/*
	 * 選択したタブを前面に描画し、閉じるボタンは選択したタブにだけ表示する。
	 */
	final void selectTab(int index)
	{
		pager.selectedIndex = index;
		for(int i = 0; i < getCount(); i++)
		{
			View tab = pager.tabContainer.getChildAt(i);
			tab.setSelected(i == index);
			tab.findViewById(R.id.image_close).setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
		}
		pager.tabContainer.invalidate();
	}

	/*
	 * ウィンドウの一覧に合わせてタブを並べ直す。
	 */
	final void refresh()
	{
		pager.tabContainer.removeAllViews();
		WindowTabs tabs = activity.tabManager;
		for(int i = 0; i < tabs.size(); i++)
		{
			addTab(tabs.getWindow(i).getView());
		}
		selectTab(tabs.getActiveIndex());
	}

	private void alignTabs()
	{
		for(int i = 0; i < getCount(); i++)
		{
			pager.tabContainer.getViewTreeObserver().addOnGlobalLayoutListener(
					new TabLayoutAligner(pager, pager.tabContainer.getChildAt(i)));
		}
	}

	/*
	 * タブを押したら、そのウィンドウに切り替える。
	 */
	@Override
	public final void onClick(View tab)
	{
		int index = pager.getTabIndex(tab);
		activity.switchToTab(index);
		selectTab(index);
		activity.updateBackForwardButtons();
	}
}
