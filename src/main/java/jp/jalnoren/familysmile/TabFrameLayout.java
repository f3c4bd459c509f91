/*
 * Holds the tab views of a TabPagerLayout and draws the selected tab on top, reading
 * owner.selectedIndex on every draw.
 */
package jp.jalnoren.familysmile;

import android.content.Context;
import android.widget.FrameLayout;

final class TabFrameLayout extends FrameLayout
{
	final TabPagerLayout owner;

	TabFrameLayout(TabPagerLayout owner, Context context)
	{
		super(context);
		this.owner = owner;
		// 子Viewの描画順を制御する。
		setChildrenDrawingOrderEnabled(true);

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(lp);
	}

	/*
	 * 選択しているタブビューを最後に描画し、他のタブビューは元の順で描画する。
	 * @see android.view.ViewGroup#getChildDrawingOrder(int, int)
	 */
	@Override
	protected final int getChildDrawingOrder(int count, int drawingPosition)
	{
		// Example: with 4 children and selected index 1, drawing positions 0, 1, 2, 3 draw
		// children 0, 2, 3, 1.
		if(drawingPosition < owner.selectedIndex)
			return drawingPosition;
		else if(drawingPosition < count-1)
			return drawingPosition + 1;
		else
			return owner.selectedIndex;
	}
}
