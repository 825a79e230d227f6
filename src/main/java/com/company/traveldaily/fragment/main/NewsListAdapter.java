package com.company.traveldaily.fragment.main;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds each row map through SimpleAdapter, then shows one of two blocks inside the row: a
 * headline block with picture and title when ISHEAD is "1", or the plain news block for any other
 * value. Title and time colours are set again on every bind from the nightMode setting.
 */
public class NewsListAdapter extends SimpleAdapter {

	public NewsListAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retView = super.getView(position, convertView, parent);

		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>)getItem(position);
		// ISHEAD must be present as a String. SimpleAdapter fills only the three mapped text
		// views, so the headline block is filled separately by setHeadItem.
		if(!((String)map.get("ISHEAD")).equals("1")){
			retView.findViewById(R.id.layoutHeadline).setVisibility(View.GONE);
			retView.findViewById(R.id.layoutNews).setVisibility(View.VISIBLE);
		}else{
			retView.findViewById(R.id.layoutNews).setVisibility(View.GONE);
			retView.findViewById(R.id.layoutHeadline).setVisibility(View.VISIBLE);
			setHeadItem(retView, map);
		}
		
		// Colours are applied only from the second row on; row 0 keeps the colours the layout
		// gives it.
		if (position > 0) {
			int nm = State.getInstance().getCommonSettingItemValue("nightMode");
			TextView tv = (TextView) retView.findViewById(R.id.textView1);
			if (tv != null) {
				// 标题
				if (nm == 1) {
					tv.setTextColor(Color.rgb(103, 103, 103));
				} else {
					tv.setTextColor(Color.rgb(0, 0, 0));
				}
			}

			tv = (TextView) retView.findViewById(R.id.textView3);
			if (tv != null) {
				// 时间
				if (nm == 1) {
					tv.setTextColor(Color.rgb(0x67, 0x67, 0x67));
				} else {
					tv.setTextColor(Color.rgb(0x2a, 0x2a, 0x2a));
				}
			}
		}

		return retView;
	}
	
	private void setHeadItem(View retView, Object item){
		ImageView iv = (ImageView) retView.findViewById(R.id.imageViewTop);
		TextView tv = (TextView) retView.findViewById(R.id.title);
		Map<String, Object> map = (Map<String, Object>)item;
		JSONObject obj = (JSONObject)map.get("OBJ");
		// LIMG exists only after the fragment's image thread has decoded the headline picture;
		// without it the image view is not touched here.
		if(obj.has("LIMG")){
			try {
				iv.setImageBitmap((Bitmap)obj.get("LIMG"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		tv.setText((String)map.get("TITLE"));
	}
}
