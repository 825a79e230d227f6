/*
 * Binds the collection rows through SimpleAdapter with two changes. Its ViewBinder draws Bitmap
 * values into ImageViews, showing them only in edit mode, and returns false for everything else so
 * default binding applies. getView recolours the title and time text from the night-mode setting,
 * read again for each row. The edit flag is read only while binding, so callers must redraw the
 * rows after changing it.
 */
package com.company.traveldaily.activity.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.company.traveldaily.R;
import com.company.traveldaily.state.State;

import java.util.List;
import java.util.Map;

public class UserCollectionAdapter extends SimpleAdapter {

	private boolean isModify = false;

	public UserCollectionAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		setViewBinder(new ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if ((view instanceof ImageView)
						&& (data instanceof Bitmap)) {
					ImageView iv = (ImageView) view;
					iv.setImageBitmap((Bitmap) data);
					// Checkboxes are visible only while the list is in edit mode.
					if (isModify) {
						iv.setVisibility(View.VISIBLE);
					} else {
						iv.setVisibility(View.GONE);
					}
					return true;
				}
				return false;
			}
		});
	}
	
	public boolean isModify() {
		return isModify;
	}

	public void setModify(boolean isModify) {
		this.isModify = isModify;
	}


	@Override
	public View getView(int position, View convertView,ViewGroup parent) {
		
		View retView = super.getView(position, convertView, parent);
		
		// A value of 1 means night mode; any other value uses day colours.
		int nm = State.getInstance().getCommonSettingItemValue("nightMode");
		
		TextView tv = null;
		tv = (TextView)retView.findViewById(R.id.textView1);
		if(tv != null) {
			if(nm == 1) {
				tv.setTextColor(Color.rgb(0xff, 0xff, 0xff));
			} else {
				tv.setTextColor(Color.rgb(0x00, 0x00, 0x00));
			}
		}
		tv = (TextView)retView.findViewById(R.id.textView3);
		if(tv != null) {
			if(nm == 1) {
				tv.setTextColor(Color.rgb(200,200,200));
			} else {
				tv.setTextColor(Color.rgb(42,42,42));
			}
		}
		
		
		
		return retView;
	}	
}
