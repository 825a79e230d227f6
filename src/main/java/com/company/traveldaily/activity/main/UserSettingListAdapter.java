/*
 * Binds the user settings rows as SimpleAdapter does and restyles only the row at position 2 for
 * the night-mode setting, leaving other rows as bound.
 */
package com.company.traveldaily.activity.main;

import android.content.Context;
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

public class UserSettingListAdapter extends SimpleAdapter {
	public UserSettingListAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retView = super.getView(position, convertView, parent);
		// The restyling is tied to index 2, so the data list must keep the night-mode item there.
		// When nightMode is 1 the text turns blue and the night-mode icon variant is shown.
		// Otherwise the text is white and the normal icon is used.
		if (position == 2) {
			int v = State.getInstance().getCommonSettingItemValue("nightMode");
			TextView tv = (TextView) retView.findViewById(R.id.item_textV);
			if (tv != null) {
				if (v == 1) {
					tv.setTextColor(Color.rgb(8, 152, 202));
				} else {
					tv.setTextColor(Color.rgb(255, 255, 255));
				}
			}
			ImageView iv = (ImageView) retView.findViewById(R.id.item_imageView);
			if (iv != null) {
				if (v == 1) {
					iv.setImageResource(R.drawable.home_user_night_mode_nightmode);
				} else {
					iv.setImageResource(R.drawable.home_user_night_mode);
				}
			}
		}
		return retView;
	}
}
