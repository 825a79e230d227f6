package com.company.traveldaily.view.main;

/**
 * One news type cell of the grid: its type Id, its name and the drawables shown when it is not
 * selected and when it is. Cells are found again by identity (findViewWithTag).
 */
public class Item {
	private long id;
	private String name;
	private int drawable;
	private int drawableSelected;

	public Item(long id, String name, int drawable, int drawableSelected) {
		this.id = id;
		this.name = name;
		this.drawable = drawable;
		this.drawableSelected = drawableSelected;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getDrawable() {
		return drawable;
	}

	public int getDrawableSelected() {
		return drawableSelected;
	}
}
