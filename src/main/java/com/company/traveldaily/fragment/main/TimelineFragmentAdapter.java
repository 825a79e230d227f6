/*
 * Binds timeline rows with SimpleAdapter, adding a binder that turns each row's SPREAD value into
 * a day header. An empty value hides the date block and shows the alternate text view; a non-empty
 * one shows the block with the date in its text view. The binder returns false for every other
 * view, so SimpleAdapter binds those, such as TITLE, its default way.
 */
package com.company.traveldaily.fragment.main;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.company.traveldaily.R;

import java.util.List;
import java.util.Map;

public class TimelineFragmentAdapter extends SimpleAdapter { 
    public TimelineFragmentAdapter(Context context,    
            List<? extends Map<String, ?>> data, int resource, String[] from,    
            int[] to) {    
        super(context, data, resource, from, to);
        setViewBinder(new ViewBinder() {

			public boolean setViewValue(View view, Object data, String textRepresentation) {  
                boolean bind = false;  
    			if(view.getId() == R.id.layout_spread){  		
                    String time = (String) data;    
                    LinearLayout time_layout = (LinearLayout) view.findViewById(R.id.layout_time); 
                    TextView t1 = (TextView) view.findViewById(R.id.textView1);
                    if(time.length() == 0){
                    	time_layout.setVisibility(View.GONE);
                    	t1.setVisibility(View.VISIBLE);
                    }
                    else{
                    	time_layout.setVisibility(View.VISIBLE);
                    	t1.setVisibility(View.GONE);
                    	TextView t = (TextView) time_layout.findViewById(R.id.textView6);
                    	t.setText(time);
                    }
                    // Returning true tells SimpleAdapter this view is fully handled and needs no
                    // default binding.
                    bind = true;
    			}  
                return bind;    
            }    

		});   
    }

}
