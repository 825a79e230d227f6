/*
 * Stand-in for the pull-to-refresh extras' VerticalViewPager
 * (com.handmark.pulltorefresh.extras.viewpager.VerticalViewPager): own code, a plain support
 * library ViewPager (it pages sideways; vertical paging is not rebuilt) whose swiping can be
 * switched off.
 */
package com.handmark.pulltorefresh.extras.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class VerticalViewPager extends ViewPager {

	private boolean scrollable = true;

	public VerticalViewPager(Context context) {
		super(context);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** false: the pager takes no touches until enabled again. */
	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollable && super.onTouchEvent(ev);
	}
}
