/*
 * Adapts rows of maps into list items, where a row whose ISHEAD value is "1" becomes a headline
 * carousel and every other row becomes a normal text item tinted for night mode. The headline
 * pieces are built lazily in a fixed chain: image ids, titles, image views, dot indicators and the
 * title label are created first, then the pager is built from them and attached once.
 * setHeadlineObjects must supply the JSON headlines before a headline row is drawn; it also
 * discards the cached pieces and stops the old pager so the next headline render rebuilds them.
 * Pager clicks come back through this adapter and are forwarded to an optional callback.
 */
package com.company.traveldaily.fragment.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.company.traveldaily.R;
import com.company.traveldaily.state.State;
import com.company.traveldaily.view.main.TravelDailyViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeListAdapter extends SimpleAdapter implements TravelDailyViewPager.OnPagerClickCallback {
	private Context context = null;
	
	/**
	 * Headline caches sized by the five-entry imageIDs array; each stays null until a headline row
	 * is first drawn and is reset to null by setHeadlineObjects.
	 */
	private int[] imageIDs = null;
	private String[] titles = null;
	private ArrayList<ImageView> images = null;
	private ArrayList<View> dots = null;
	private TextView title = null;
	public TravelDailyViewPager pager = null;
	private JSONArray headlineObjects = null;
	/**
	 * Outer listener; the pager is built with this adapter as its callback, so this can be
	 * replaced later without rebuilding the pager.
	 */
	private TravelDailyViewPager.OnPagerClickCallback pagerCallback = null;
	
	public HomeListAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter binds the from/to fields first; one layout holds both row forms, and
		// the ISHEAD flag decides which half is shown.
		View retView = super.getView(position, convertView, parent);
		View view = null;
		Map<String, ?> map = (Map<String, ?>)getItem(position);
		// Every row map is expected to carry ISHEAD as a String, because a missing value would
		// fail on equals.
		String ishead = (String)map.get("ISHEAD");
		if(ishead.equals("1")){
			retView.findViewById(R.id.layoutHeadline).setVisibility(View.VISIBLE);
			retView.findViewById(R.id.layoutList).setVisibility(View.GONE);
			view = handleViewHead(retView, position, convertView, parent);
		}else{
			retView.findViewById(R.id.layoutList).setVisibility(View.VISIBLE);
			retView.findViewById(R.id.layoutHeadline).setVisibility(View.GONE);
			view = handleViewNormal(retView, position, convertView, parent);
		}
		
		return view;
	}
	
	private View handleViewNormal(View retView, int position, View convertView, ViewGroup parent){
		// A setting value of 1 means night mode: both text views then share one color, otherwise
		// each gets its own day color.
		int nm = State.getInstance().getCommonSettingItemValue("nightMode");
		TextView tv = (TextView)retView.findViewById(R.id.textView1);
		if(tv != null){
			if(nm == 1){
				tv.setTextColor(Color.rgb(0x67, 0x67, 0x67));
			}else{
				tv.setTextColor(Color.rgb(0x0, 0x0, 0x0));
			}
		}
		tv = (TextView)retView.findViewById(R.id.textView3);
		if(tv != null){
			if(nm == 1){
				tv.setTextColor(Color.rgb(0x67, 0x67, 0x67));
			}else{
				tv.setTextColor(Color.rgb(0x2A, 0x2A, 0x2A));
			}
		}
		return retView;
	}
	
	private View handleViewHead(View retView, int position, View convertView, ViewGroup parent){
		// The order matters: initImages loops over imageIDs, initTitle reads titles[0], the pager
		// constructor takes images, dots, titles and the title label, and addView needs the pager.
		initImageIDs();
		initTitles();
		initImages();
		initDots(retView);
		initTitle(retView);
		initViewPager();
		addView(retView);
		
		return retView;
	}
	
	protected void initImageIDs(){
		if(imageIDs == null){
			imageIDs = new int[] {
                R.drawable.pager_default,
                R.drawable.pager_default,
                R.drawable.pager_default,
                R.drawable.pager_default,
                R.drawable.pager_default
        	};
		}
	}
	
	protected void initTitles(){
		if(titles == null){
			titles = new String[] {
				"",
				"",
				"",
				"",
				""
			};
			// Only min(headline count, 5) slots are filled; with 3 headlines, slots 3 and 4 stay
			// empty, and a headline without Title leaves its slot empty.
			for(int i = 0; i < headlineObjects.length() && i< titles.length; i++){
				try {
					JSONObject obj = headlineObjects.getJSONObject(i);
					titles[i] = obj.getString("Title");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	protected void initImages(){
		if(images == null){
			images = new ArrayList<ImageView>();
			// One view per image id, each with the default drawable as background, so a slot
			// without a bitmap still shows the placeholder.
			for(int i = 0; i < imageIDs.length; i++){
				ImageView imageView = new ImageView(context);
				imageView.setBackgroundResource(imageIDs[i]);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				images.add(imageView);
			}
			//load images
			for(int i = 0; i < headlineObjects.length() && i < images.size(); i++){
				try {
					JSONObject obj = headlineObjects.getJSONObject(i);
					// Expects a Bitmap stored under LIMG, as loadUserPhoto stores in LabFragment;
					// a headline without LIMG keeps only the placeholder background.
					images.get(i).setImageBitmap((Bitmap)obj.get("LIMG"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	protected void initDots(View retView){
		// The five dot views are looked up inside the headline layout of the row being drawn.
		if (dots == null){
			View v = retView.findViewById(R.id.layoutHeadline);
			dots = new ArrayList<View>();
			dots.add(v.findViewById(R.id.dot_0));
			dots.add(v.findViewById(R.id.dot_1));
			dots.add(v.findViewById(R.id.dot_2));
			dots.add(v.findViewById(R.id.dot_3));
			dots.add(v.findViewById(R.id.dot_4));
		}
	}
	
	protected void initTitle(View retView){
		 if(title == null){
			 title = (TextView)retView.findViewById(R.id.layoutHeadline).findViewById(R.id.title);
			 // Starts on the first title to match the first carousel page.
			 title.setText(titles[0]);
		 }
	}
	
	protected void initViewPager(){
		if(pager == null){
			pager = new TravelDailyViewPager(context, images, dots, titles, title, this);
			// Hidden until addView has attached it and loaded its items.
			pager.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void addView(View retView){
		// The ready flag keeps the pager from being added to the layout and reloaded on each later
		// getView of the headline row.
		if(!pager.isDataReady()){
			LinearLayout layout = (LinearLayout)retView.findViewById(R.id.layoutHeadline).findViewById(R.id.viewpager);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			layout.addView(pager, lp);
			pager.setItems(headlineObjects);
			pager.getAdapter().notifyDataSetChanged();
			pager.setVisibility(View.VISIBLE);
			
			pager.setDataReady(true);
		}
	}

	@Override
	public int getViewTypeCount() {
		// Two types let the list recycle headline rows only as headline rows and normal rows only
		// as normal rows.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Map<String, ?> map = (Map<String, ?>)getItem(position);
		String ishead = (String)map.get("ISHEAD");
		// Mirrors the ISHEAD test in getView, so type 1 is always the headline form.
		if(ishead.equals("1"))
			return 1;
		else
			return 0;
	}
	
	@Override
	public void onPagerClick(TravelDailyViewPager pager, int pos) {
		// Without an outer listener the click is dropped.
		if(pagerCallback != null){
			pagerCallback.onPagerClick(pager, pos);
		}
	}

	public JSONArray getHeadlineObjects() {
		return headlineObjects;
	}

	public void setHeadlineObjects(JSONArray headlineObjects) {
		this.headlineObjects = headlineObjects;
		// Clearing the caches makes the next headline render run the whole init chain again with
		// the new data.
		imageIDs = null;
		titles = null;
		if(images != null){
			images.clear();
			images = null;
		}
		if(dots != null){
			// Before the list is dropped, the first dot is set to focused and the rest to normal,
			// so the shared dot views start from page 0 again.
			for(int i = 0; i < dots.size(); i++){
				View view = dots.get(i);
				if(i == 0){
					view.setBackgroundResource(R.drawable.dot_focused);
				}else{
					view.setBackgroundResource(R.drawable.dot_normal);
				}
			}
			dots.clear();
			dots = null;
		}
		title = null;
		if(pager != null){
			// Stops the old pager's scheduled work before it is hidden and released.
			pager.scheduledExecutor.shutdownNow();
			pager.setVisibility(View.GONE);
		}
		pager = null;
	}

	public void removeFromSuperView(View v){
		// Does nothing for a null view or a view with no parent.
		if (v != null){
			ViewGroup viewParent = (ViewGroup)v.getParent();
			if (viewParent != null){
				viewParent.removeView(v);
			}
		}
	}

	public TravelDailyViewPager.OnPagerClickCallback getPagerCallback() {
		return pagerCallback;
	}

	public void setPagerCallback(TravelDailyViewPager.OnPagerClickCallback pagerCallback) {
		this.pagerCallback = pagerCallback;
	}
}
