package com.company.traveldaily.fragment.main;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Rows of LabFragment: text and a photo, bound as CommentFragmentAdapter does.
 */
public class LabListAdapter extends CommentFragmentAdapter {

	public LabListAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
