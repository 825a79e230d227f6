/*
 * Stand-in for the PagedDragDropGrid library's page listener
 * (ca.laplanete.mobile.pageddragdropgrid.OnPageChangedListener): own code from the app's calls.
 */
package ca.laplanete.mobile.pageddragdropgrid;

public interface OnPageChangedListener {
	void onPageChanged(PagedDragDropGrid sender, int newPageNumber);
}
