/*
 * Supplies ViewPager pages, one per JSON item in dataArray, each inflated from the lab list-item
 * layout with title, summary, date, issue number and an image loaded by Ion. appendData adds items
 * and clearData empties the list. Because getItemPosition reports every page as gone, a data
 * change makes the pager rebuild all pages. The page view itself is the object the pager tracks,
 * so destroyItem removes it and isViewFromObject compares by identity.
 */
package com.company.traveldaily.fragment.main;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.company.traveldaily.R;
import com.company.traveldaily.state.State;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PullToRefreshViewPagerNewsAdapter extends PagerAdapter {
	/**
	 * Created on the first appendData call with a non-null array; until then getCount reports 0.
	 */
	ArrayList<JSONObject> dataArray = null;
	public PullToRefreshViewPagerNewsFragment fragment = null;
	@Override
	public int getCount() {
		return dataArray != null ? dataArray.size(): 0;
	}
	@Override
	public int getItemPosition(Object object) {
		// Causes adapter to reload all Fragments when
	    // notifyDataSetChanged is called
	    return PagerAdapter.POSITION_NONE;
	};
	public void appendData(JSONArray array) {
		if (array != null) {
			if (dataArray == null) {
				dataArray = new ArrayList<JSONObject>();
			}
			for (int i = 0; i < array.length(); i++) {			
				try {
					JSONObject object = array.getJSONObject(i);
					
					// Null elements are skipped, and an element that fails to parse is only
					// logged, so the rest of the array is still added.
					if(object!=null)
					    dataArray.add(object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public void clearData() {
		if (dataArray != null) {
			dataArray.clear();
		}
	}
	@Override
	public View instantiateItem(ViewGroup container, int position) {		
	
		View v = ((LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_fragment_lab, null);
		
		ImageView iv = (ImageView)v.findViewById(R.id.imageView1);
		
		TextView tv1 = (TextView)v.findViewById(R.id.textView1);
	
		TextView tv2 = (TextView)v.findViewById(R.id.textView2);
		
		TextView tv3 = (TextView)v.findViewById(R.id.textView3);
		
		//期刊序号字样
		TextView tv4 = (TextView)v.findViewById(R.id.issueTextView);
		// The issue label is drawn turned 45 degrees counter-clockwise.
		tv4.setRotation(-45);
		tv4.setTextColor(Color.rgb(9, 150, 253));//网站蓝色
		
		JSONObject obj;
		try {
			obj = dataArray.get(position);
			if(obj!=null){				
			tv1.setText(obj.getString("Title"));			
			tv2.setText(obj.getString("Summary"));			
			// Only the first ten characters of PublishTime are shown.
			tv3.setText(obj.getString("PublishTime").substring(0, 10));
			tv4.setText(String.format("第%d期", obj.getInt("IssueNumber")));
			
			// The same drawable serves as the placeholder while Ion loads TitleImage
			// asynchronously and as the fallback on error; load animations are turned off.
			int defaultImage = R.drawable.pager_default;
			// placeholder and error images
			Ion.with(iv).placeholder(defaultImage).error(defaultImage)
				.animateLoad(null)
				.animateIn(null)
				.load(obj.getString("TitleImage"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// 调整夜间模式
		if (State.getInstance().getCommonSettingItemValue("nightMode") == 1) {
			tv1.setTextColor(Color.rgb(103, 103, 103));
		} else {
			tv1.setTextColor(Color.rgb(0, 0, 0));
		}
		// The shared layout's button is hidden on pager pages.
		Button b = (Button)v.findViewById(R.id.button1);
		if(b!=null){
			b.setVisibility(View.GONE);
		}
		 
		((ViewPager) container).addView(v, 0, ViewGroup.LayoutParams.MATCH_PARENT);
		// The view was added to the pager at index 0, and the same object is what the pager later
		// passes to destroyItem and isViewFromObject.
		return v;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
