/*
 * Recolors two text views in each row after SimpleAdapter's default binding. It reads the
 * nightMode setting on every getView call, so a mode change shows as rows are redrawn. A value of
 * 1 uses gray for both views; any other value uses black and dark gray.
 */
package com.company.traveldaily.fragment.main;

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

public class TodayListAdapter extends SimpleAdapter{

	public TodayListAdapter(Context context,    
            List<? extends Map<String, ?>> data, int resource, String[] from,  
            int[] to) {    
	 
        super(context, data, resource, from, to);    
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View retView = super.getView(position, convertView, parent);
		
		int nightMode = State.getInstance().getCommonSettingItemValue("nightMode");
		TextView tv = (TextView)retView.findViewById(R.id.textView1);
		// The null checks let row layouts without these views pass through unchanged.
		if(tv != null){
			if(nightMode == 1){
				tv.setTextColor(Color.rgb(103, 103, 103));
			}
			else{
				tv.setTextColor(Color.rgb(0, 0, 0));
			}
		}
		
		tv = (TextView)retView.findViewById(R.id.textView3);
		if(tv != null){
			if(nightMode == 1){
				tv.setTextColor(Color.rgb(103, 103, 103));
			}
			else{
				tv.setTextColor(Color.rgb(42, 42, 42));
			}
		}
		return retView;
	}
}
