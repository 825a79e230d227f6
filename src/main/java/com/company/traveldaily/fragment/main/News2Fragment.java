/*
 * Shows a pull-to-refresh list of news items of one type, fetched page by page. The first start or
 * a pull calls onRefresh, which marks a head load and goes through onLoadMore to loadNews.
 * loadNews runs the request on a new thread and posts the query back through the handler.
 * onMessage passes that reply to handleNewsResult, which turns each item into a row map in news,
 * the list the adapter reads. The row count in news also picks the next page to request, and
 * onItemClick opens a detail page that is given the ids of all loaded rows.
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
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.news.NewsListQuery;
import com.company.traveldaily.state.State;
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
public class News2Fragment extends baseFragment implements XListView.IXListViewListener,AdapterView.OnItemClickListener{
	/**
	 * Carried in Message.arg1 so onMessage can tell this reply apart from other messages reaching
	 * the handler.
	 */
	static final int MSGID_NEWS_GOT = 1;

	private XListView mListView;
	
	//news type 
	private JSONObject newsType = null;
	
	/**
	 * Row maps with keys TITLE, CONTENT and TIME for the adapter and OBJ for the raw item; its
	 * size sets the next page number and its order sets the ids passed to the detail page.
	 */
	ArrayList<Map<String, Object>> news = new ArrayList<Map<String, Object>>();
	
	@SuppressLint("ValidFragment")
	public News2Fragment(JSONObject newsType){
		super(R.layout.fragment_main_style_news2,"环球旅讯");
		this.newsType = newsType;
	}
	
	@Override
	protected void initView(View v) {
		super.initView(v);
		
		if(!isInited()){
			mListView = (XListView) this.findViewById(R.id.xListView);
			mListView.setPullLoadEnable(true);
			
			TodayListAdapter adapter = new TodayListAdapter(getContext(),
	                news, R.layout.list_item_fragment_today, new String[] { "TITLE",
	                        "CONTENT","TIME"}, new int[] { R.id.textView1,
	                        R.id.textView2,R.id.textView3 });
			mListView.setAdapter(adapter);
			mListView.setXListViewListener(this);
			mListView.setOnItemClickListener(this);
			mListView.setDividerHeight(0);
			
			// Applies the stored night-mode setting when the list is first built; later changes
			// arrive through childSetNightMode.
			adjustNightMode(State.getInstance().getCommonSettingItemValue("nightMode")==1);
			
			// Kept hidden until the first page arrives; handleNewsResult makes it visible.
			mListView.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	protected void initData(View v) {
		initList(v);
	}
	
	protected void initList(View v){
		
	}
	
	@Override
	protected void installListener() {
		super.installListener();
		if(isInited()){
			
		}
	}
	
	@Override
	protected void startWork() {
		super.startWork();
		// Only the first start triggers a load; later starts keep the rows already fetched.
		if(!isInited()){
			onRefresh();
		}
	}
	
	protected void loadNews(int pageIndex){
		final int pgIdx = pageIndex;
		Thread thread=new Thread(new Runnable(){
			@Override
			public void run() {
				NewsListQuery query = new NewsListQuery();
				query.setIndex(pgIdx);
				// The first page asks for 20 items and later pages ask for 10, which the page
				// arithmetic in onLoadMore relies on.
				if(pgIdx == 1){
					query.setSize(20);
				}else{
					query.setSize(10);
				}
				String type = "";
				try {
					// SearchName wins over NameEn; if neither exists, the exception leaves the
					// type empty.
					if(newsType.has("SearchName"))
					    type = newsType.getString("SearchName");
					else
						type = newsType.getString("NameEn");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				query.setType(type);
				boolean ret = query.doGet();
				
				Message msg = new Message();
				msg.arg1 = MSGID_NEWS_GOT;
				// Success goes to handleNewsResult as 1 or 0 in arg2, with the query itself in
				// obj.
				msg.arg2 = ret? 1:0;
				msg.obj = query;
				News2Fragment.this.handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	@Override
	protected void onMessage(Message msg) {
		int msgid = msg.arg1;
		switch(msgid){
		case MSGID_NEWS_GOT:{
			if(handleNewsResult(msg)) {
				onLoadOK();
			}else{
				onNetworkError();
			}
		}
		break;
		}
	}
	
	private boolean handleNewsResult(Message msg){
		// Both indicators are stopped first, so they end whether or not the reply is usable.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		boolean ret = ((msg.arg2==1)?true:false);
		NewsListQuery query = (NewsListQuery)msg.obj;
		if(!ret){
			return false;
		}
		
		if(query.getErrCode() != errCode.S_OK){
			return false;
		}
		
		JSONObject obj = query.getResultObj();
		if(obj == null) return false;
		try{
			JSONArray items = obj.getJSONArray("Items");
			if(items == null){
				return false;
			}
			// Cleared only once the new page is in hand, so a failed refresh keeps the rows shown.
			if(isLoadHeadData) news.clear();
			mListView.setVisibility(View.VISIBLE);
			for(int i=0;i<items.length();i++){
				Map<String,Object> map=new HashMap<String,Object>();
				JSONObject item = items.getJSONObject(i);
				// A missing field shows as empty text, so every item keeps its row and the page
				// index from news.size() stays in line.
				map.put("TITLE",item.optString("Title"));
				map.put("CONTENT", item.optString("Summary"));
				map.put("TIME", Utilities.FormatTime(item.optString("PublishTime")));
				map.put("OBJ", item);
				news.add(map);
			}
		}catch (JSONException e) {
			// A reply without an Items array counts as a failure.
			e.printStackTrace();
			return false;
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date curDate =  new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		// Shown in the pull header as the time of the last good load, and reached only on success.
		mListView.setRefreshTime(str);
		this.stopProcessDialog();
		// Reset only after a merge; after a failed load the flag stays set.
		isLoadHeadData = false;
		
		return true;
	}

	public boolean isFlingHandled(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// True when the gesture moves more vertically than horizontally; for example, dy 120 with
		// dx 40 returns true, while dy 30 with dx 90 returns false.
		if(Math.abs((e2.getRawY()-e1.getRawY()))>Math.abs((e2.getRawX()-e1.getRawX()))){
			return true;
		}
		return false;
	}

	@Override
	public void onRefresh() {
		isLoadHeadData = true;
		
		onLoadMore();
	}

	@Override
	public void onLoadMore() {
		// The blocking dialog shows only while nothing is listed yet; handleNewsResult closes it.
		if(news.size()==0){
			showDownloadingProcessDialog();
		}
		// A head load always fetches page 1; otherwise the page is rows/10+1. After a refresh of
		// 20 rows, 20/10+1 = 3, so page 3 of size 10 brings items 21-30, and then 30 rows ask for
		// page 4.
		loadNews((isLoadHeadData==true)?1:(news.size()/10+1));
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the XListView header, so rows start at 1 and map to news index position-1.
		if(position>=1&&isListClickOK()){
			if(preOpenDetailPage()) return ;
			JSONObject o = (JSONObject)(news.get(position-1).get("OBJ"));
			if(o==null) return;
			try{
				ArrayList<Integer> ids= new ArrayList<Integer>();
				// The ids of every loaded row go along in list order with the chosen id; a single
				// row without an Id aborts the whole open.
				for(int j=0;j<news.size();j++) {
					ids.add(((JSONObject)(news.get(j).get("OBJ"))).getInt("Id"));
				}
				final int i = o.getInt("Id");
				Intent intent = new Intent(getContext(),NewsDetailActivity.class);
				intent.putExtra("id", i);
				intent.putExtra("ids",ids);
				intent.putExtra("name", fragmentName);
				startActivity(intent);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}


	@Override
	public void childSetNightMode(boolean nightMode) {
		super.childSetNightMode(nightMode);
		// The change is applied only after initView has built the list.
		if(isInited()){
			adjustNightMode(nightMode);
		}
	}
	
	protected void adjustNightMode(boolean nightMode) {
		mListView.setNightMode(nightMode);
	}
	
	@Override
	protected View getMainView() {
		return this.mListView;
	}
}
