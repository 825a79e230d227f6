/*
 * Turns a JSON array of news types into one page of drag-and-drop grid cells, three columns wide.
 * resetItems builds the Item list, pairing each type Id with its icon pair from ICONS or a default
 * pair. view builds each cell on demand from that list and the selected Id, and swapItems
 * exchanges two entries of the same list, so a reordering carries over to later cells. Set the
 * selected Id and page width before the grid asks for views, since a cell reads the selected Id
 * only when it is built.
 */
package com.company.traveldaily.view.main;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;
import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGridAdapter;

import com.company.traveldaily.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The news types of the setting pane as one page of cells, three a row. A cell holds the type's
 * icon (an ImageView tagged "image") above its name and carries its Item as tag. The selected
 * type (at first 0, the home entry) shows its selected icon.
 */
public class NewsTypePagedDragDropGridAdapter implements PagedDragDropGridAdapter {
	private static final int COLUMNS = 3;

	/** Type Id, icon, selected icon. */
	private static final int[][] ICONS = {
		{ 0, R.drawable.newstype_0, R.drawable.newstype_0_selected },
		{ -3, R.drawable.newstype_m3, R.drawable.newstype_m3_selected },
		{ 1, R.drawable.newstype_1, R.drawable.newstype_1_selected },
		{ 2, R.drawable.newstype_2, R.drawable.newstype_2_selected },
		{ 3, R.drawable.newstype_3, R.drawable.newstype_3_selected },
		{ 4, R.drawable.newstype_4, R.drawable.newstype_4_selected },
		{ 5, R.drawable.newstype_5, R.drawable.newstype_5_selected },
		{ 7, R.drawable.newstype_7, R.drawable.newstype_7_selected },
		{ 9, R.drawable.newstype_9, R.drawable.newstype_9_selected },
		{ 10, R.drawable.newstype_10, R.drawable.newstype_10_selected },
		{ 11, R.drawable.newstype_11, R.drawable.newstype_11_selected },
		{ 14, R.drawable.newstype_14, R.drawable.newstype_14_selected },
		{ 16, R.drawable.newstype_16, R.drawable.newstype_16_selected },
		{ 17, R.drawable.newstype_17, R.drawable.newstype_17_selected },
		{ 18, R.drawable.newstype_18, R.drawable.newstype_18_selected },
		{ 21, R.drawable.newstype_21, R.drawable.newstype_21_selected },
		{ 22, R.drawable.newstype_22, R.drawable.newstype_22_selected },
		{ 23, R.drawable.newstype_23, R.drawable.newstype_23_selected },
		{ 29, R.drawable.newstype_29, R.drawable.newstype_29_selected },
		{ 81, R.drawable.newstype_81, R.drawable.newstype_81_selected },
		{ 82, R.drawable.newstype_82, R.drawable.newstype_82_selected },
	};

	private Context context;
	private List<Item> items = new ArrayList<Item>();
	/**
	 * Starts at 0, the home entry's Id, so the home cell shows its selected icon until
	 * setCurrentSelectedId changes it; a change shows only in cells built afterwards.
	 */
	private long currentSelectedId = 0L;
	/**
	 * Stays 0 until setPageWidth is called; getPageWidth returns it for any page.
	 */
	private int pageWidth = 0;

	public NewsTypePagedDragDropGridAdapter(Context context, PagedDragDropGrid grid) {
		this.context = context;
	}

	/**
	 * Builds the cells from news type objects (Id, NameCn), in their order. The list holds the
	 * home entry, Id 0.
	 */
	public void resetItems(JSONArray newstypeItems) {
		// Clearing first makes repeated calls replace the cells instead of adding to them.
		items.clear();
		for (int i = 0; i < newstypeItems.length(); i++) {
			// An element that is not an object or lacks Id or NameCn is skipped after a printed
			// trace, so the list can end up shorter than the array.
			try {
				JSONObject obj = newstypeItems.getJSONObject(i);
				items.add(newItem(obj.getInt("Id"), obj.getString("NameCn")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Linear search of ICONS by type Id. For example, Id -3 gets the second row's pair, while an
	 * Id absent from the table, such as 6, gets the default icons.
	 */
	private Item newItem(long id, String name) {
		for (int i = 0; i < ICONS.length; i++) {
			if (ICONS[i][0] == id) {
				return new Item(id, name, ICONS[i][1], ICONS[i][2]);
			}
		}
		return new Item(id, name, R.drawable.newstype_default, R.drawable.newstype_default_selected);
	}

	/**
	 * Returns the first Item with that Id, or null when none matches.
	 */
	public Item searchItem(long id) {
		for (Item item : items) {
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	public long getCurrentSelectedId() {
		return currentSelectedId;
	}

	public void setCurrentSelectedId(long id) {
		currentSelectedId = id;
	}

	public void setPageWidth(int width) {
		pageWidth = width;
	}

	@Override
	public int pageCount() {
		return 1;
	}

	@Override
	public int itemCountInPage(int page) {
		return items.size();
	}

	@Override
	public View view(int page, int index) {
		// With a single page, index is the position in items and page is ignored.
		Item item = items.get(index);

		LinearLayout cell = new LinearLayout(context);
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		cell.setPadding(8, 8, 8, 8);

		ImageView icon = new ImageView(context);
		icon.setTag("image");
		// The icon is chosen once here, so a later selection change needs a rebuilt cell or an
		// update through the image view tagged "image".
		icon.setImageResource(item.getId() == currentSelectedId ? item.getDrawableSelected() : item.getDrawable());
		cell.addView(icon);

		TextView name = new TextView(context);
		name.setText(item.getName());
		name.setTextColor(Color.WHITE);
		name.setGravity(Gravity.CENTER);
		cell.addView(name);

		// The Item as tag lets callers map a cell back to its type.
		cell.setTag(item);
		return cell;
	}

	@Override
	public int rowCount() {
		return AUTOMATIC;
	}

	@Override
	public int columnCount() {
		return COLUMNS;
	}

	@Override
	public void swapItems(int pageIndex, int itemIndexA, int itemIndexB) {
		// Swaps two list positions so that the list order matches the order the grid shows.
		Item a = items.get(itemIndexA);
		items.set(itemIndexA, items.get(itemIndexB));
		items.set(itemIndexB, a);
	}

	@Override
	public Object getItemAt(int page, int index) {
		return items.get(index);
	}

	@Override
	public int getPageWidth(int page) {
		return pageWidth;
	}
}
