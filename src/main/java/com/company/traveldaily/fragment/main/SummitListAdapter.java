/*
 * Builds summit list rows through the parent adapter, then colours the title and time text by the
 * nightMode setting each time a row is produced. Because the setting is read per row, an adapter
 * refresh after a mode change recolours existing rows.
 */
package com.company.traveldaily.fragment.main;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.company.traveldaily.R;
import com.company.traveldaily.state.State;

import java.util.List;
import java.util.Map;

public class SummitListAdapter extends CommentFragmentAdapter {

	public SummitListAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retView = super.getView(position, convertView, parent);
		
		// 1 means night mode. Any other value gets the day colours.
		int nm = State.getInstance().getCommonSettingItemValue("nightMode");
		
		TextView tv = (TextView)retView.findViewById(R.id.textView1);
		// The view checks let layouts without these text views pass through unchanged.
		if( tv != null ) {
			if( nm == 1 ) {
				tv.setTextColor(Color.rgb(103, 103, 103));
			} else {
				// The title is black by day and the time dark grey, while both share the same grey
				// at night.
				tv.setTextColor(Color.rgb(0, 0, 0));
			}
		}
		
		tv = (TextView)retView.findViewById(R.id.textView3);
		if( tv != null ) {
			if( nm == 1 ) {
				tv.setTextColor(Color.rgb(103, 103, 103));
			} else {
				tv.setTextColor(Color.rgb(50, 50, 50));
			}
		}
				
		return retView;
	}
}
