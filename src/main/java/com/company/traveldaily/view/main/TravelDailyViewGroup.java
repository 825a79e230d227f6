package com.company.traveldaily.view.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The three panes of the home screen: child 0 fills the screen, child 1 (user pane) lies right of
 * it and child 2 (setting pane) left of it, each distance wide. Opening a pane scrolls the whole
 * group by distance to that side; closing scrolls back to 0.
 */
public class TravelDailyViewGroup extends ViewGroup {
	public boolean isMenuOpened = false;
	public boolean isLeftMenuOpen = false;

	private int distance = 0;

	public TravelDailyViewGroup(Context context) {
		super(context);
	}

	public TravelDailyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDistance(int distance) {
		this.distance = distance;
		requestLayout();
	}

	/**
	 * @param left true opens the setting pane on the left, false the user pane on the right
	 */
	public void showMenu(boolean left) {
		isMenuOpened = true;
		isLeftMenuOpen = left;
		scrollTo(left ? -distance : distance, 0);
	}

	public void closeMenu() {
		isMenuOpened = false;
		isLeftMenuOpen = false;
		scrollTo(0, 0);
	}

	private int paneWidth(int width) {
		return distance > 0 ? distance : width;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			int w = (i == 0) ? width : paneWidth(width);
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int pane = paneWidth(width);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (i == 0) {
				child.layout(0, 0, width, height);
			} else if (i == 1) {
				child.layout(width, 0, width + pane, height);
			} else {
				child.layout(-pane, 0, 0, height);
			}
		}
	}
}
