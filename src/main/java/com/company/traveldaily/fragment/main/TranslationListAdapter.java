/*
 * Rows are bound by CommentFragmentAdapter first; getView then recolours two text views from the
 * nightMode setting.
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

/**
 * Rows with a photo; the title and time text follow the night mode setting.
 */
public class TranslationListAdapter extends CommentFragmentAdapter {

	public TranslationListAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retView = super.getView(position, convertView, parent);

		// The setting is read on every call, so reused rows pick up a changed mode. Only 1 selects
		// night colours.
		int nm = State.getInstance().getCommonSettingItemValue("nightMode");

		TextView tv = (TextView) retView.findViewById(R.id.textView1);
		// A row layout without this view is skipped instead of failing.
		if (tv != null) {
			tv.setTextColor(nm == 1 ? Color.rgb(103, 103, 103) : Color.rgb(0, 0, 0));
		}
		tv = (TextView) retView.findViewById(R.id.textView3);
		if (tv != null) {
			// In day mode this text is dark grey, not the black of textView1.
			tv.setTextColor(nm == 1 ? Color.rgb(103, 103, 103) : Color.rgb(50, 50, 50));
		}
		return retView;
	}
}
