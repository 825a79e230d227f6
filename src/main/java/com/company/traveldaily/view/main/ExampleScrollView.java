/*
 * Forwards every scroll offset change to one optional listener, passing the view itself with the
 * new and old offsets.
 */
package com.company.traveldaily.view.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll change to its OnScrollViewListener.
 */
public class ExampleScrollView extends ScrollView {

	private OnScrollViewListener onScrollViewListener = null;

	public ExampleScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollViewListener(OnScrollViewListener l) {
		this.onScrollViewListener = l;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The superclass runs first, so the listener sees the scroll already applied; with no
		// listener set the change goes unreported.
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollViewListener != null) {
			onScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	public interface OnScrollViewListener {
		void onScrollChanged(ExampleScrollView v, int l, int t, int oldl, int oldt);
	}
}
