/*
 * Stand-in for the PagedDragDropGrid library's DragDropGrid
 * (ca.laplanete.mobile.pageddragdropgrid.DragDropGrid): own code; here it only holds the callback
 * interface the app implements (the cells live in PagedDragDropGrid itself).
 */
package ca.laplanete.mobile.pageddragdropgrid;

import java.util.List;

import android.view.View;

public final class DragDropGrid {

	private DragDropGrid() {
	}

	public interface DragDropGridCallback {
		/** After a cell was dragged to a new place: all cells, in their new order (page by page). */
		void onPositionChanged(List<View> views);
	}
}
