/*
 * Shows a paged, pull-to-refresh list of news items fetched from the server with the type "our".
 * Each load runs a NewsListQuery on a fresh thread and posts the query back through the base class
 * handler. onMessage passes it to handleNewsResult, which appends rows to the news list the
 * adapter shares and stops the list's indicators. A refresh empties that list and reloads from
 * page 1, and a tap on a row opens NewsDetailActivity with the item's id.
 */
package com.company.traveldaily.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.base.baseGestureRightCloseActivity;
import com.company.traveldaily.activity.news.NewsDetailActivity;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.news.NewsListQuery;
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

public class TDNewsActivity extends baseGestureRightCloseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
	/**
	 * The what value of the message posted when a list load finishes; onMessage dispatches on it.
	 */
	static final int MSGID_NEWS_GOT = 1;

	private XListView mListView = null;
	private TDNewsListAdapter adapter = null;
	/**
	 * The adapter is built on this same list, so rows added or cleared here are what the list
	 * shows once the adapter is notified.
	 */
	private ArrayList<Map<String, Object>> news = new ArrayList<Map<String, Object>>();
	/** Counts the loads started; only the result of the latest one is taken. */
	private int loadCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_main_tdnews);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  
                R.layout.title_user); 
		initViews();
		installListener();
		// The first page is fetched through the load-more path, which asks for page 1 while the
		// list is empty.
		mListView.startLoadMore();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.resetNightMode();
	}
	
	private void initViews() {
		setCustomTitle("环球旅讯动态");
		
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		adapter = new TDNewsListAdapter(this, this.news, R.layout.list_item_main_tdnews,
				new String[]{"TITLE", "CONTENT", "TIME"}, new int[]{R.id.textView1, R.id.textView2, R.id.textView3});
		mListView.setAdapter(adapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setDividerHeight(0);
	}
	
	private void installListener() {
		installCustomerTitleBack();
	}
	
	protected void loadNews(int pageIndex) {
		final int pgIdx = pageIndex;
		// The number of this load travels in arg2, so handleNewsResult can recognise a result that
		// a newer load has superseded.
		final int load = ++loadCount;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				NewsListQuery query = new NewsListQuery();
				query.setIndex(pgIdx);
				// Page 1 asks for 20 rows and later pages ask for 10; onLoadMore's page arithmetic
				// is built around these sizes.
				if (pgIdx == 1) {
					query.setSize(20);
				} else {
					query.setSize(10);
				}
				query.setType("our");
				boolean ret = query.doGet();
				Message msg = new Message();
				msg.what = MSGID_NEWS_GOT;
				msg.arg1 = (ret ? 1 : 0);
				msg.arg2 = load;
				msg.obj = query;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}
	
	@Override
	protected void onMessage(Message msg) {
		int msgid = msg.what;
		switch (msgid) {
		case MSGID_NEWS_GOT:
			handleNewsResult(msg);
			break;
		}
	}
	
	/**
	 * Returns true only when rows were added. A failed call, a non-S_OK code, a missing result or
	 * bad JSON each return false and leave the list as it was. The indicators are still stopped
	 * for any current result, whether it succeeded or not.
	 */
	private boolean handleNewsResult(Message msg) {
		boolean ret = false;
		// A load that a later one replaced (a refresh while loading more) is dropped, and the
		// indicators wait for the later one.
		if (msg.arg2 != loadCount) {
			return false;
		}
		mListView.stopRefresh();
		mListView.stopLoadMore();
		ret = (msg.arg1 == 1 ? true : false);
		NewsListQuery query = (NewsListQuery) msg.obj;
		if (ret == true && query.getErrCode() == errCode.S_OK) {
			JSONObject obj = query.getResultObj();
			if (obj != null) {
				try {
					JSONArray items = obj.getJSONArray("Items");
					if (items == null) {
						return false;
					}
					// The page's rows are kept apart until all of them are read.
					ArrayList<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < items.length(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						JSONObject item = items.getJSONObject(i);
						map.put("TITLE", item.getString("Title"));
						map.put("CONTENT", item.getString("Summary"));
						map.put("TIME", Utilities.FormatTime(item.getString("PublishTime")));
						map.put("OBJ", item);
						page.add(map);
					}
					news.addAll(page);
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
				// Only a successful load updates the refresh time shown by the list.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");     
				Date curDate =  new Date(System.currentTimeMillis());
				String str = formatter.format(curDate);
				mListView.setRefreshTime(str);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is not a data row and is ignored; every other position maps to news index
		// position - 1.
		if (position < 1) {
			return;
		}
		JSONObject object = (JSONObject) this.news.get(position - 1).get("OBJ");
		int Id;
		try {
			// A row whose item has no numeric Id opens nothing; the JSONException is only logged.
			Id = object.getInt("Id");
			Intent intent = new Intent(this, NewsDetailActivity.class);
			intent.putExtra("id", Id);
			intent.putExtra("name", "环球旅讯");
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		// Clearing first makes onLoadMore compute page 1, so the list restarts with 20 fresh rows.
		news.clear();
		adapter.notifyDataSetChanged();
		onLoadMore();
	}

	@Override
	public void onLoadMore() {
		// Derives the next page from the rows held, counting in pages of 10. With 0 rows this
		// gives page 1. With 20 rows (the first page) it gives page 3. With 25 rows it gives 2 + 1
		// = 3, and the remainder of 5 adds one more for page 4.
		int pageIndex = news.size() / 10 + 1;
		if (news.size() % 10 > 0) {
			pageIndex++;
		}
		loadNews(pageIndex);
	}
	
	@Override
	protected void childSetNightMode(boolean nightMode) {
		mListView.setNightMode(nightMode);
	}
}
