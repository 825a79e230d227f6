/*
 * Stand-in for the pull-to-refresh extras' VerticalViewPager
 * (com.handmark.pulltorefresh.extras.viewpager.VerticalViewPager): own code on the support
 * library's ViewPager, which pages vertically (a swipe up turns to the next page) and whose swiping
 * can be switched off. The ViewPager keeps paging along x: each touch reaches it with x and y
 * swapped, and each page is drawn moved from its place along x to the same place along y.
 */
package com.handmark.pulltorefresh.extras.viewpager;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VerticalViewPager extends ViewPager {

	private boolean scrollable = true;

	public VerticalViewPager(Context context) {
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setPageTransformer(false, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				page.setTranslationX(-position * page.getWidth());
				page.setTranslationY(position * page.getHeight());
			}
		});
	}

	/** false: the pager takes no new touches until enabled again; a swipe under way still settles. */
	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	/** Swaps the event's x and y, each scaled to the other side's length; twice gives it back. */
	private MotionEvent swapXY(MotionEvent ev) {
		float w = getWidth(), h = getHeight();
		Matrix swap = new Matrix();
		swap.setValues(new float[] { 0, w / h, 0, h / w, 0, 0, 0, 0, 1 });
		ev.transform(swap);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!scrollable) {
			return false;
		}
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (!scrollable && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
			return false;
		}
		boolean handled = super.onTouchEvent(swapXY(ev));
		swapXY(ev);
		return handled;
	}
}
