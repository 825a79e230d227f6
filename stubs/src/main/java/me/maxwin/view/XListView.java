/*
 * Stand-in for the XListView library (me.maxwin.view.XListView, in the project's modified form):
 * own code written from the app's calls. A ListView with a header row at position 0 (pull it down
 * past its height and let go: onRefresh) and a footer row (pull up at the end or tap it: onLoadMore
 * while loading is enabled).
 */
package me.maxwin.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();
		void onLoadMore();
	}

	private static final String HEADER_NORMAL = "下拉刷新";
	private static final String HEADER_READY = "松开刷新数据";
	private static final String LOADING = "正在加载...";
	private static final String FOOTER_NORMAL = "加载更多";
	private static final String FOOTER_READY = "松开载入更多";
	// A pull moves the row by a part of the finger's way only.
	private static final float PULL_RATIO = 1.8f;

	private IXListViewListener mListener;

	private LinearLayout mHeaderView;
	private LinearLayout mHeaderBox;
	private LinearLayout mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private int mHeaderFullHeight;
	private int mHeaderVisible = 0;
	private boolean mPullRefreshEnable = true;
	private boolean mRefreshing = false;

	private LinearLayout mFooterView;
	private TextView mFooterHint;
	private String mFooterText = FOOTER_NORMAL;
	private int mFooterPull = 0;
	private int mFooterPullNeeded;
	private boolean mPullLoadEnable = false;
	private boolean mLoading = false;

	private boolean mUserInterEnable = true;
	private float mLastY = -1;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		mHeaderFullHeight = (int) (60 * density);
		mFooterPullNeeded = (int) (50 * density);
		int pad = (int) (8 * density);

		// The row's height is that of mHeaderBox, which shows the bottom part of the content as it
		// is pulled down.
		mHeaderView = new LinearLayout(context);
		mHeaderBox = new LinearLayout(context);
		mHeaderBox.setOrientation(LinearLayout.VERTICAL);
		mHeaderBox.setGravity(Gravity.BOTTOM);
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setOrientation(LinearLayout.VERTICAL);
		mHeaderContent.setGravity(Gravity.CENTER);
		mHeaderHint = new TextView(context);
		mHeaderHint.setText(HEADER_NORMAL);
		mHeaderHint.setGravity(Gravity.CENTER);
		mHeaderTime = new TextView(context);
		mHeaderTime.setGravity(Gravity.CENTER);
		mHeaderTime.setTextSize(12);
		// Wrap-content texts, as in the library: a new refresh time lays the list out again, which
		// brings in the rows the app added to its adapter's data.
		LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mHeaderContent.addView(mHeaderHint, wrap);
		mHeaderContent.addView(mHeaderTime, new LinearLayout.LayoutParams(wrap));
		mHeaderBox.addView(mHeaderContent, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mHeaderFullHeight));
		mHeaderView.addView(mHeaderBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Not selectable: a tap on it never reaches the app's onItemClick (data rows start at 1).
		addHeaderView(mHeaderView, null, false);

		mFooterView = new LinearLayout(context);
		mFooterView.setOrientation(LinearLayout.VERTICAL);
		mFooterHint = new TextView(context);
		mFooterHint.setText(mFooterText);
		mFooterHint.setGravity(Gravity.CENTER);
		mFooterHint.setPadding(pad, pad * 2, pad, pad * 2);
		mFooterHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPullLoadEnable && !mLoading) {
					startLoadMore();
				}
			}
		});
		mFooterView.addView(mFooterHint, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mFooterHint.setVisibility(View.GONE);
		addFooterView(mFooterView, null, false);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefreshEnable = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		if (!enable) {
			mLoading = false;
			mFooterHint.setVisibility(View.GONE);
		} else {
			mFooterHint.setVisibility(View.VISIBLE);
			mFooterHint.setText(mLoading ? LOADING : mFooterText);
		}
	}

	/** Shows the loading footer and asks the listener for more, whether or not pulling up is enabled. */
	public void startLoadMore() {
		mLoading = true;
		mFooterHint.setText(LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	public void stopLoadMore() {
		if (mLoading) {
			mLoading = false;
			mFooterHint.setText(mFooterText);
			// The footer changes state, which lays the list out again (rows added meanwhile show).
			requestLayout();
		}
	}

	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			mHeaderHint.setText(HEADER_NORMAL);
			setHeaderVisible(0);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText("最近更新：" + time);
	}

	/** The footer's text while it is not loading. */
	public void setHintViewText(String text) {
		mFooterText = text;
		if (!mLoading) {
			mFooterHint.setText(text);
		}
	}

	public void setNightMode(boolean nightMode) {
		int text = nightMode ? Color.rgb(134, 134, 134) : Color.rgb(76, 76, 76);
		setBackgroundColor(nightMode ? Color.rgb(37, 37, 37) : Color.rgb(255, 255, 255));
		mHeaderHint.setTextColor(text);
		mHeaderTime.setTextColor(text);
		mFooterHint.setTextColor(text);
		invalidateViews();
	}

	/** false: the list takes no touches (they go to the views behind it) until enabled again. */
	public void setUserInterEnable(boolean enable) {
		mUserInterEnable = enable;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!mUserInterEnable) {
			return false;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE: {
			if (mLastY < 0) {
				mLastY = ev.getRawY();
			}
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (mPullRefreshEnable && !mRefreshing && getFirstVisiblePosition() == 0
					&& (mHeaderVisible > 0 || dy > 0)) {
				setHeaderVisible((int) (mHeaderVisible + dy / PULL_RATIO));
				mHeaderHint.setText(mHeaderVisible >= mHeaderFullHeight ? HEADER_READY : HEADER_NORMAL);
				setSelection(0);
				// The list sees the move too: past the touch slop it is a scroll, so letting go is no tap.
				break;
			}
			if (mPullLoadEnable && !mLoading && getLastVisiblePosition() == getCount() - 1
					&& (mFooterPull > 0 || dy < 0)) {
				setFooterPull((int) (mFooterPull - dy / PULL_RATIO));
				mFooterHint.setText(mFooterPull >= mFooterPullNeeded ? FOOTER_READY : mFooterText);
			}
			break;
		}
		default:
			mLastY = -1;
			if (mHeaderVisible > 0 && !mRefreshing) {
				if (mPullRefreshEnable && mHeaderVisible >= mHeaderFullHeight) {
					mRefreshing = true;
					mHeaderHint.setText(LOADING);
					setHeaderVisible(mHeaderFullHeight);
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					setHeaderVisible(0);
				}
			}
			if (mFooterPull > 0) {
				boolean load = mFooterPull >= mFooterPullNeeded && mPullLoadEnable && !mLoading;
				setFooterPull(0);
				if (load) {
					startLoadMore();
				} else if (!mLoading) {
					mFooterHint.setText(mFooterText);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setHeaderVisible(int height) {
		mHeaderVisible = Math.max(0, height);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderBox.getLayoutParams();
		lp.height = mHeaderVisible;
		mHeaderBox.setLayoutParams(lp);
	}

	private void setFooterPull(int pull) {
		mFooterPull = Math.max(0, pull);
		mFooterView.setPadding(0, 0, 0, mFooterPull);
	}
}
