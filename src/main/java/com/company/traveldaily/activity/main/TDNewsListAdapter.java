/*
 * Binds news rows as SimpleAdapter does, then recolours the title and time text for the night-mode
 * setting. The setting is read again for every row bound, so a change shows whenever rows are
 * rebuilt.
 */
package com.company.traveldaily.activity.main;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.company.traveldaily.R;
import com.company.traveldaily.state.State;

import java.util.List;
import java.util.Map;

public class TDNewsListAdapter extends SimpleAdapter {
	public TDNewsListAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retView = super.getView(position, convertView, parent);
		int nm = State.getInstance().getCommonSettingItemValue("nightMode");
		TextView tv = null;
		tv = (TextView) retView.findViewById(R.id.textView1);
		if (tv != null) {
			// A nightMode value of 1 gives white titles and light grey times; any other value
			// gives black titles and dark grey times. Text views missing from the row layout are
			// skipped.
			if (nm == 1) {
				tv.setTextColor(Color.rgb(255, 255, 255));
			} else {
				tv.setTextColor(Color.rgb(0, 0, 0));
			}
		}
		tv = (TextView) retView.findViewById(R.id.textView3);
		if (tv != null) {
			if (nm == 1) {
				tv.setTextColor(Color.rgb(200, 200, 200));
			} else {
				tv.setTextColor(Color.rgb(42, 42, 42));
			}
		}
		return retView;
	}
}
