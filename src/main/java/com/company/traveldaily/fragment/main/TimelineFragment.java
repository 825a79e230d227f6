/*
 * Shows a paged list of timeline items and opens the article behind a tapped row. The first start,
 * or a pull-to-load, computes a page number in onLoadMore, and loadTimelines runs the query on a
 * worker thread. The result comes back through the base handler to onMessage, where
 * handleTimelinesGotResult appends one row map per item and reports success or failure to the base
 * class. The row maps in news are shared with the adapter and with the click handlers, which read
 * the stored item object to choose a native or web detail screen.
 */
package com.company.traveldaily.fragment.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.news.NewsDetailActivity;
import com.company.traveldaily.activity.timeline.TimelineDetailActivity;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.timeline.TimelineListQuery;
import com.company.traveldaily.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class TimelineFragment extends baseFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
	/**
	 * Tag placed in Message.arg1 so onMessage can recognise a finished timeline query; it must
	 * differ from the base's MSGID_BASE_PROCESS_STOP, which the base handler consumes itself.
	 */
	static final int MSGID_NEWS_GOT = 1;
	/**
	 * Prefix of item URLs that open in the native news screen; the text after it, up to the first
	 * dot, is parsed as the numeric article id.
	 */
	static final String TD_URL_MARK = "http://www.news-site.example/article/";
	private XListView mListView;
	/**
	 * Holds the parsed Items array only during one handleTimelinesGotResult call and is reset to
	 * null at its end.
	 */
	private JSONArray tempNews = null;
	private JSONObject newsType = null;
	
	/**
	 * Rows backing the adapter, one map per item with keys SPREAD, DATE, TITLE and OBJ; new pages
	 * are appended and a refresh clears it.
	 */
	ArrayList<Map<String, Object>> news = new ArrayList<Map<String,Object>>();

	@SuppressLint("ValidFragment")
	public TimelineFragment(JSONObject newsType) {
		super(R.layout.fragment_main_style_timeline, "动点");
		this.newsType = newsType;
	}

	@Override
	protected void initView(View v) {
		super.initView(v);
		// The list and adapter are built only before the first onStart completes; SPREAD is bound
		// by the adapter's custom binder and TITLE by default text binding.
		if(!isInited()){
			mListView = (XListView) this.findViewById(R.id.xListView);
			mListView.setPullLoadEnable(true);
			TimelineFragmentAdapter adapter = new TimelineFragmentAdapter(getContext(),
					news, R.layout.list_item_fragment_timeline,   
				    new String[] {"SPREAD", "TITLE" },   
				    new int[] { R.id.layout_spread, R.id.textView4 });  
		 
			mListView.setAdapter(adapter);
			mListView.setXListViewListener(this);
			mListView.setOnItemClickListener(this);
			mListView.setDividerHeight(0);
		}
	}

	@Override
	protected void initData(View v) {
		this.initList(v);	
	}
	
	protected void initList(View v){
		
	}
	
	@Override
	protected void installListener(){
		super.installListener();
		if(isInited()){

		}
	}
	
	@Override
	protected void startWork(){
		super.startWork();
		// isInited is still false during the first onStart, because the base sets it after
		// startWork, and again after Retry, so the first page is requested only then.
		if(!isInited()){
			mListView.startLoadMore();
		}
	}
	
	protected void loadTimelines(int pageIndex){
		final int pgIdx = pageIndex;
		// The query runs off the UI thread; its result returns through the base handler so rows
		// are changed in onMessage rather than here.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				TimelineListQuery query = new TimelineListQuery();
				query.setIndex(pgIdx);
				// Page size 10 must match the divisor in onLoadMore, which derives the next page
				// from the row count.
				query.setSize(10);
				query.setTag(0);
				boolean ret = query.doGet();
				Message msg = new Message();
				msg.arg1 = MSGID_NEWS_GOT;
				// arg2 carries doGet's success; the query itself rides in obj so its error code
				// and result can be read later.
				msg.arg2 = ret ? 1 : 0;
				msg.obj = query;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}
	
	@Override
	protected void onMessage(Message msg){
		int msgid = msg.arg1;
		switch(msgid){
		case MSGID_NEWS_GOT:
			if(!handleTimelinesGotResult(msg)){
				this.onNetworkError();
			}
			else{
				this.onLoadOK();
			}
			break;
		}
	}
	
	private boolean handleTimelinesGotResult(Message msg){
		// Both spinners stop first so the list leaves its loading state even when the result is
		// rejected below.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		boolean ret = (msg.arg2 == 1) ? true : false;
		TimelineListQuery query = (TimelineListQuery)msg.obj;
		if(!ret){
			return false;
		}
		if(query.getErrCode() != errCode.S_OK){
			return false;
		}
		
		JSONObject obj = query.getResultObj();
		if(obj == null){
			return false;
		}
		
		try {
			tempNews = obj.getJSONArray("Items");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		if (tempNews != null) {
			// Seeded from the last existing row so a day that continues from the previous page
			// gets no second header.
			String preDate = null;
			if(news.size() > 0){
				preDate = (String)news.get(news.size() - 1).get("DATE");
			}
			for (int i = 0; i < tempNews.length(); ++i) {	
				Map<String, Object> map = new HashMap<String, Object>();
				JSONObject item = null;
				String title = "";
				String time = "";
				// If an item fails to parse, the row is still added with an empty title and a null
				// OBJ, so clicking it does nothing.
				try {
					item = tempNews.getJSONObject(i);
					title = item.getString("Title");
		    		time = item.getString("PublishDate");
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    		
	    		// only the first item of each day shows the date header
	    		String curTime = Utilities.ParseDateString(time);
				// Rows are grouped by the string from ParseDateString: dates A, A, B give SPREAD
				// values A, empty, B, while DATE always holds the day.
				if(preDate == null || curTime.compareTo(preDate) != 0){
					preDate = curTime;
					map.put("SPREAD", preDate);
					map.put("DATE", preDate);
				}
				else{
					map.put("SPREAD", "");
					map.put("DATE", preDate);
				}
				
				map.put("TITLE", title);
				map.put("OBJ", item);
				news.add(map);
			}
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		// The refresh time shown by the list is the local time of this successful load.
		mListView.setRefreshTime(str);
		tempNews = null;
		return true;
	}

	public boolean isFlingHandled(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A mostly vertical move claims the fling: 10 px right and 40 px down returns true; 40
		// right and 10 down returns false.
		if (Math.abs(e2.getRawY() - e1.getRawY()) > Math.abs(e2.getRawX() - e1.getRawX())) {
			return true;
		}
		return false;
	}
	
	@Override
    public void onRefresh() {
		
		// Emptying the rows makes onLoadMore request page 1.
		news.clear();
		onLoadMore();
    }

	@Override
    public void onLoadMore() {
		// Pages are 1-based and derived from the row count. For example, 20 rows loaded requests
		// page 3, and 25 rows page 4: the partly filled page 3 is not asked for again.
		int pageIndex = news.size() / 10 + 1;
		if (news.size() % 10 > 0) {
			pageIndex++;
		}
		loadTimelines(pageIndex);
    }
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Position 0 is not a data row, so rows map to news at position - 1. Clicks within 300 ms
		// of a fling are ignored, and an open menu is closed instead of opening a page.
		if(position >= 1 && isListClickOK()){
			if(this.preOpenDetailPage()){
				return;
			}
			JSONObject obj = (JSONObject)news.get(position - 1).get("OBJ");
			if(obj != null){
				try {
					String url = obj.getString("Url");
					// Prefixed URLs open the native article view by id; any other URL opens in the
					// web detail activity.
					if(url.startsWith(TD_URL_MARK)){
						openTDUrl(url);
					}
					else{
						openWebUrl(url);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void openWebUrl(String url){
		Intent intent = new Intent(getContext(), TimelineDetailActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("name", this.fragmentName);
		startActivity(intent);
	}
	
	private void openTDUrl(String url){
		// A remainder of 123.html yields id 123; a non-numeric id is swallowed by the catch below
		// and nothing opens.
		String rest = url.substring(TD_URL_MARK.length());
		int pos = rest.indexOf(".");
		String idText = null;
		if(pos >= 0){
			idText = rest.substring(0, pos);
		}
		else{
			idText = rest;
		}
		try{
			int id = Integer.parseInt(idText);
			Intent intent = new Intent(getContext(), NewsDetailActivity.class);
			intent.putExtra("id", id);
			// Passes the ids of all loaded prefixed rows, in list order, alongside the chosen id.
			intent.putExtra("ids", getIds());
			intent.putExtra("name", this.fragmentName);
			startActivity(intent);
		}
		catch(java.lang.NumberFormatException e){
		}
	}
	
	/**
	 * Same id extraction as openTDUrl, but returns -1 when the text is not an integer.
	 */
	private int parseIdFromUrl(String url){
		String rest = url.substring(TD_URL_MARK.length());
		int pos = rest.indexOf(".");
		String idText = null;
		if(pos >= 0){
			idText = rest.substring(0, pos);
		}
		else{
			idText = rest;
		}
		
		int id = -1;
		try{
			id = Integer.parseInt(idText);
		}
		catch(java.lang.NumberFormatException e){
		}
		return id;
	}
	
	private ArrayList<Integer> getIds(){
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if(news != null){
			for(int i = 0; i < news.size(); ++i){
				JSONObject obj = (JSONObject)news.get(i).get("OBJ");
				if(obj != null){
					try {
						String url = obj.getString("Url");
						if(url.startsWith(TD_URL_MARK)){
							int id = parseIdFromUrl(url);
							// Rows whose id fails to parse (-1) or is not positive are left out.
							if(id > 0){
								ids.add(id);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return ids;
	}
}
