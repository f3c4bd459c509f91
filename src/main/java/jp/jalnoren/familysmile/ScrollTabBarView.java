/*
 * Horizontal scroll container for a tab bar that hides its scroll bar and disables overscroll
 * effects.
 */
package jp.jalnoren.familysmile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ScrollTabBarView extends HorizontalScrollView {

    public ScrollTabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setHorizontalScrollBarEnabled(false);
        this.setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Applies the same settings as the two-argument constructor, since inflation may call either
     * one.
     */
    public ScrollTabBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setHorizontalScrollBarEnabled(false);
        this.setOverScrollMode(OVER_SCROLL_NEVER);
    }
}
