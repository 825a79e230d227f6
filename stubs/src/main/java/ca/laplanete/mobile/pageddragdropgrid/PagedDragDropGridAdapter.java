/*
 * Stand-in for the PagedDragDropGrid library's adapter interface
 * (ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGridAdapter): own code, only the methods the
 * grid stand-in uses.
 */
package ca.laplanete.mobile.pageddragdropgrid;

import android.view.View;

public interface PagedDragDropGridAdapter {

	/** rowCount()/columnCount() may return this: the grid works the count out from the sizes. */
	int AUTOMATIC = -1;

	int pageCount();

	int itemCountInPage(int page);

	View view(int page, int index);

	int rowCount();

	int columnCount();

	void swapItems(int pageIndex, int itemIndexA, int itemIndexB);

	/** The item of a cell; the grid sets it as the cell view's tag. */
	Object getItemAt(int page, int index);

	/** Width of a page in pixels; 0 or less: the grid's own width. */
	int getPageWidth(int page);
}
