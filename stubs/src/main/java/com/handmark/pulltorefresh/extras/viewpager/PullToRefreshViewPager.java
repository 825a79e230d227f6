/*
 * Stand-in for the pull-to-refresh extras' PullToRefreshViewPager
 * (com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager, in the project's modified
 * form): own code on the served PullToRefreshBase. The refreshable view is a VerticalViewPager that
 * pages vertically; pulling down on the first page refreshes from the start, pulling up on the last
 * page refreshes from the end (mode BOTH unless the layout sets ptrMode). A tap on the pager goes
 * to the pager listener.
 */
package com.handmark.pulltorefresh.extras.viewpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.R;

public class PullToRefreshViewPager extends PullToRefreshBase<ViewPager> {

	public interface PullToRefreshViewPagerClickListener {
		void pagerClick();
	}

	private PullToRefreshViewPagerClickListener pagerListener;
	private float downX, downY;
	private boolean tap;

	public PullToRefreshViewPager(Context context) {
		super(context);
		setMode(Mode.BOTH);
	}

	public PullToRefreshViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		if (!a.hasValue(R.styleable.PullToRefresh_ptrMode)) {
			setMode(Mode.BOTH);
		}
		a.recycle();
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected ViewPager createRefreshableView(Context context, AttributeSet attrs) {
		return new VerticalViewPager(context);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ViewPager pager = getRefreshableView();
		return pager.getAdapter() == null || pager.getCurrentItem() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ViewPager pager = getRefreshableView();
		PagerAdapter adapter = pager.getAdapter();
		return adapter != null && adapter.getCount() > 0
				&& pager.getCurrentItem() == adapter.getCount() - 1;
	}

	public void setPagerListener(PullToRefreshViewPagerClickListener l) {
		pagerListener = l;
	}

	public void setNightMode(boolean nightMode) {
		setBackgroundColor(nightMode ? Color.rgb(37, 37, 37) : Color.rgb(245, 245, 245));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			tap = true;
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop) {
				tap = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (tap && pagerListener != null) {
				pagerListener.pagerClick();
			}
			tap = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			tap = false;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
