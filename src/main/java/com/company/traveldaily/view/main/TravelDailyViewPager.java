/*
 * Shows a fixed set of image views as pages, with one dot per image and a title line that follow
 * the current page. The adapter's count is the image count until setItems supplies a JSON array,
 * then the smaller of that array's length and the image count. Each image's click reports its
 * position to the callback. A single-thread scheduler posts a step to the next page, wrapping to
 * 0, onto the main looper every five seconds, until scheduledExecutor is shut down.
 */
package com.company.traveldaily.view.main;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.company.traveldaily.R;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Headline pager of the home list: one page per image, a focused dot and the title of the current
 * page, a tap reported through OnPagerClickCallback, and a turn to the next page every few seconds
 * driven by scheduledExecutor (shut it down to stop the turning).
 */
public class TravelDailyViewPager extends ViewPager {
	private static final int TURN_SECONDS = 5;

	public interface OnPagerClickCallback {
		void onPagerClick(TravelDailyViewPager pager, int pos);
	}

	/**
	 * It is public so the owner can shut it down; nothing in this class stops it.
	 */
	public ScheduledExecutorService scheduledExecutor;

	private ArrayList<ImageView> images;
	private ArrayList<View> dots;
	private String[] titles;
	private TextView title;
	private OnPagerClickCallback callback;
	/**
	 * Null means no data yet, and getCount then counts every image.
	 */
	private JSONArray items = null;
	private boolean dataReady = false;
	private Handler handler = new Handler(Looper.getMainLooper());

	public TravelDailyViewPager(Context context, ArrayList<ImageView> images, ArrayList<View> dots,
			String[] titles, TextView title, OnPagerClickCallback callback) {
		super(context);
		this.images = images;
		this.dots = dots;
		this.titles = titles;
		this.title = title;
		this.callback = callback;

		// pos is fixed per image, and instantiateItem puts image position on page position, so the
		// callback's index is also the page index.
		for (int i = 0; i < images.size(); i++) {
			final int pos = i;
			images.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (TravelDailyViewPager.this.callback != null) {
						TravelDailyViewPager.this.callback.onPagerClick(TravelDailyViewPager.this, pos);
					}
				}
			});
		}

		setAdapter(new ImagePagerAdapter());
		setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});

		scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// The timer thread only posts; the page change itself runs on the main looper,
				// where views must be touched.
				handler.post(new Runnable() {
					@Override
					public void run() {
						int count = getAdapter().getCount();
						if (count > 1) {
							// With 3 pages, page 2 turns to 0; with one page or none, nothing
							// moves.
							setCurrentItem((getCurrentItem() + 1) % count, true);
						}
					}
				});
			}
		}, TURN_SECONDS, TURN_SECONDS, TimeUnit.SECONDS);
	}

	/**
	 * The headline objects shown; the pager has one page per object, at most one per image.
	 */
	public void setItems(JSONArray items) {
		this.items = items;
		// getCount already sees the new items here. For example, 5 dots and 3 items leave dots 3
		// and 4 gone.
		int count = getAdapter().getCount();
		for (int i = 0; i < dots.size(); i++) {
			View dot = dots.get(i);
			if (dot != null) {
				dot.setVisibility(i < count ? View.VISIBLE : View.GONE);
			}
		}
		// Redraws the dots and the title for the page now shown.
		showPage(getCurrentItem());
	}

	public boolean isDataReady() {
		return dataReady;
	}

	public void setDataReady(boolean dataReady) {
		this.dataReady = dataReady;
	}

	private void showPage(int position) {
		for (int i = 0; i < dots.size(); i++) {
			View dot = dots.get(i);
			if (dot != null) {
				dot.setBackgroundResource(i == position ? R.drawable.dot_focused : R.drawable.dot_normal);
			}
		}
		// titles may be shorter than the page count; past its end the title keeps its old text.
		if (title != null && position < titles.length) {
			title.setText(titles[position]);
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			if (items == null) {
				return images.size();
			}
			return Math.min(items.length(), images.size());
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView v = images.get(position);
			// An image may still sit in a parent from an earlier instantiation, and a view can
			// have only one parent, so it is detached first.
			if (v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
