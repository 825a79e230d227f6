/*
 * Stand-in for the PagedDragDropGrid library's view
 * (ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid): own code written from the app's calls.
 * Pages of cells from the adapter, side by side, each laid out in rows and columns; a horizontal
 * swipe turns the page, a tap goes to the click listener with the cell (its tag is the adapter's
 * item), a long press and drag moves a cell within its page (the adapter swaps the items and the
 * callback gets all cells in their new order on release).
 */
package ca.laplanete.mobile.pageddragdropgrid;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class PagedDragDropGrid extends ViewGroup {

	private PagedDragDropGridAdapter adapter;
	private View.OnClickListener clickListener;
	private DragDropGrid.DragDropGridCallback callback;
	private OnPageChangedListener pageChangedListener;

	/** cells.get(page).get(index) is the cell of adapter item (page, index). */
	private final List<List<View>> cells = new ArrayList<List<View>>();
	private int currentPage = 0;
	private int columns = 1;
	private int cellWidth, cellHeight;

	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private View touched;
	private int touchedPage, touchedIndex;
	private boolean moved, dragging, swiping, swapped;

	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			if (touched != null && !moved) {
				dragging = true;
				swapped = false;
				touched.bringToFront();
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
		}
	};

	public PagedDragDropGrid(Context context) {
		this(context, null);
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(PagedDragDropGridAdapter adapter) {
		this.adapter = adapter;
		reloadViews();
	}

	public void setClickListener(View.OnClickListener l) {
		clickListener = l;
	}

	public void setCallback(DragDropGrid.DragDropGridCallback callback) {
		this.callback = callback;
	}

	public void setOnPageChangedListener(OnPageChangedListener l) {
		pageChangedListener = l;
	}

	public void notifyDataSetChanged() {
		reloadViews();
	}

	public int currentPage() {
		return currentPage;
	}

	/** Before the cells are loaded the page is kept as given; loading brings it into range. */
	public void restoreCurrentPage(int page) {
		if (!cells.isEmpty()) {
			page = Math.min(page, cells.size() - 1);
		}
		currentPage = Math.max(0, page);
		scrollTo(pageLeft(currentPage), 0);
	}

	private void reloadViews() {
		removeAllViews();
		cells.clear();
		if (adapter != null) {
			for (int p = 0; p < adapter.pageCount(); p++) {
				List<View> page = new ArrayList<View>();
				for (int i = 0; i < adapter.itemCountInPage(p); i++) {
					View v = adapter.view(p, i);
					v.setTag(adapter.getItemAt(p, i));
					page.add(v);
					addView(v);
				}
				cells.add(page);
			}
		}
		restoreCurrentPage(currentPage);
		requestLayout();
	}

	private int pageWidth(int page) {
		int w = adapter != null ? adapter.getPageWidth(page) : 0;
		return w > 0 ? w : getWidth();
	}

	private int pageLeft(int page) {
		int x = 0;
		for (int p = 0; p < page; p++) {
			x += pageWidth(p);
		}
		return x;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
			width = adapter != null ? Math.max(0, adapter.getPageWidth(0)) : 0;
		}
		int pw = adapter != null && adapter.getPageWidth(0) > 0 ? adapter.getPageWidth(0) : width;

		int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int maxW = 0, maxH = 0, maxItems = 0;
		for (List<View> page : cells) {
			maxItems = Math.max(maxItems, page.size());
			for (View v : page) {
				v.measure(free, free);
				maxW = Math.max(maxW, v.getMeasuredWidth());
				maxH = Math.max(maxH, v.getMeasuredHeight());
			}
		}
		int cols = adapter != null ? adapter.columnCount() : PagedDragDropGridAdapter.AUTOMATIC;
		if (cols <= 0) {
			cols = maxW > 0 ? pw / maxW : 1;
		}
		columns = Math.max(1, cols);
		cellWidth = pw / columns;
		cellHeight = maxH;
		int rows = (maxItems + columns - 1) / columns;
		int fixedRows = adapter != null ? adapter.rowCount() : PagedDragDropGridAdapter.AUTOMATIC;
		if (fixedRows > 0) {
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
				cellHeight = MeasureSpec.getSize(heightMeasureSpec) / fixedRows;
			}
			rows = Math.max(rows, fixedRows);
		}
		int cellSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.AT_MOST);
		for (List<View> page : cells) {
			for (View v : page) {
				v.measure(cellSpec, free);
				cellHeight = Math.max(cellHeight, v.getMeasuredHeight());
			}
		}
		int height = rows * cellHeight;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int p = 0; p < cells.size(); p++) {
			List<View> page = cells.get(p);
			for (int i = 0; i < page.size(); i++) {
				View v = page.get(i);
				int x = left + (i % columns) * cellWidth + (cellWidth - v.getMeasuredWidth()) / 2;
				int y = (i / columns) * cellHeight + (cellHeight - v.getMeasuredHeight()) / 2;
				v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
				if (v == touched && dragging) {
					followFinger();
				}
			}
			left += pageWidth(p);
		}
		if (!swiping) {
			scrollTo(pageLeft(currentPage), 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The grid handles every touch on its cells itself (tap, long press and drag, page swipe).
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX(), y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			moved = dragging = swiping = false;
			touched = cellAt(x, y);
			if (touched != null) {
				touchedPage = currentPage;
				touchedIndex = cells.get(currentPage).indexOf(touched);
				postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			lastX = x;
			lastY = y;
			if (dragging) {
				followFinger();
				// A dragged cell can only trade places with cells on its own page in this stub,
				// unlike the library's grid, which can move a dragged item to the previous or next
				// page when it is held at the page edge.
				View over = cellAt(x, y);
				int target = over != null ? cells.get(touchedPage).indexOf(over) : -1;
				if (target >= 0 && target != touchedIndex) {
					adapter.swapItems(touchedPage, touchedIndex, target);
					List<View> page = cells.get(touchedPage);
					page.set(touchedIndex, over);
					page.set(target, touched);
					touchedIndex = target;
					swapped = true;
					requestLayout();
				}
				return true;
			}
			if (!moved && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
				moved = true;
				removeCallbacks(longPress);
				swiping = Math.abs(x - downX) > Math.abs(y - downY) && cells.size() > 1;
				if (swiping && getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			if (swiping) {
				scrollTo(pageLeft(currentPage) - (int) (x - downX), 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
			removeCallbacks(longPress);
			if (dragging) {
				endDrag();
			} else if (swiping) {
				endSwipe(x - downX);
			} else if (!moved && touched != null && clickListener != null) {
				clickListener.onClick(touched);
			}
			touched = null;
			return true;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			if (dragging) {
				endDrag();
			} else if (swiping) {
				endSwipe(0);
			}
			touched = null;
			return true;
		}
		return true;
	}

	/** The cell of the current page under a point of this view, or null. */
	private View cellAt(float x, float y) {
		if (currentPage >= cells.size()) {
			return null;
		}
		int cx = (int) x + getScrollX();
		int cy = (int) y + getScrollY();
		for (View v : cells.get(currentPage)) {
			if (v != touched || !dragging) {
				if (cx >= v.getLeft() && cx < v.getRight() && cy >= v.getTop() && cy < v.getBottom()) {
					return v;
				}
			}
		}
		return null;
	}

	private void followFinger() {
		touched.setTranslationX(lastX + getScrollX() - (touched.getLeft() + touched.getWidth() / 2f));
		touched.setTranslationY(lastY + getScrollY() - (touched.getTop() + touched.getHeight() / 2f));
	}

	private void endDrag() {
		dragging = false;
		touched.setTranslationX(0);
		touched.setTranslationY(0);
		if (swapped && callback != null) {
			List<View> views = new ArrayList<View>();
			for (List<View> page : cells) {
				views.addAll(page);
			}
			callback.onPositionChanged(views);
		}
		swapped = false;
	}

	private void endSwipe(float dx) {
		swiping = false;
		int page = currentPage;
		int w = pageWidth(currentPage);
		if (dx < -w / 4f && page < cells.size() - 1) {
			page++;
		} else if (dx > w / 4f && page > 0) {
			page--;
		}
		boolean changed = page != currentPage;
		currentPage = page;
		scrollTo(pageLeft(currentPage), 0);
		if (changed && pageChangedListener != null) {
			pageChangedListener.onPageChanged(this, currentPage);
		}
	}
}
