/*
 * Shows one news category as a pull-to-refresh list whose first row is an optional headline with a
 * picture. A refresh runs three background threads in a chain, each posting a Message whose arg1
 * names the step: loadHeadline fetches one top item, loadHeadlineImage caches and decodes its
 * picture into the headline object, and loadNews(1) fetches the first page. onMessage starts each
 * step when the previous reply arrives. handleNewsResult turns replies into row maps in the shared
 * news list that NewsListAdapter renders, and onLoadMore appends later pages. doStatus records
 * whether a refresh or a load-more is running, so the end handlers know which base-class hooks to
 * call.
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
import com.company.traveldaily.query.base.staticQuery;
import com.company.traveldaily.query.news.NewsListQuery;
import com.company.traveldaily.query.news.NewsListTopQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.ImageUtils;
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
public class NewsFragment extends baseFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
	/**
	 * Step ids carried in Message.arg1 by the worker threads and dispatched in onMessage; arg2
	 * carries the doGet result as 1 or 0.
	 */
	static final int MSGID_HEADLINE_GOT = 1;
	static final int MSGID_HEADLINEIMG_GOT = 2;
	static final int MSGID_NEWS_GOT = 3;

	/**
	 * Values of doStatus; onLoadOK and onNetworkError call the base-class hooks only for
	 * STATUS_REFRESHING, and both reset it to STATUS_NONE.
	 */
	static final int STATUS_NONE = 0;
	static final int STATUS_REFRESHING = 1;
	static final int STATUS_MORE = 2;


	// 这个类型是一个NEWSTYPE的JSONOBJECT
	private JSONObject newsType = null;
	// 新闻标题,这里是JSONOBJECT格式。图片也从这里取
	private JSONObject headline = null;
	private int doStatus = STATUS_NONE;

	// 列表视图
	private XListView mListView;
	// 列表里单个数据对象是Map<String, Object>，含ISHEAD、TITLE、CONTENT、TIME、OBJ
	// 当ISHEAD==1时，标识是头条数据，这时OBJ中的数据是JSONObject 头条数据 / 当ISHEAD==0时，标识不是头条数据，OBJ中的数据是JSONObject对象
	ArrayList<Map<String, Object>> news = new ArrayList<Map<String, Object>>();

	// 在新闻类别的展现模式下, 因为新闻类别门户等其它下都大致相同, 显示格式等完全依赖于上级, 因此我们总是要求传入一个newsType给新闻列表作为参照常量
	@SuppressLint("ValidFragment")
	public NewsFragment(JSONObject newsType) {
		super(R.layout.fragment_main_style_news, "每日看点");
		// The query threads read SearchName or NameEn from this object with no null check, so it
		// must be non-null before startWork runs.
		this.newsType = newsType;
	}

	@Override
	protected void initView(View view) {
		super.initView(view);

		if (!isInited()) {
			mListView = (XListView) findViewById(R.id.xListView);
			// Pull-up loading stays off until handleNewsResult has handled a page, so onLoadMore
			// cannot ask for a later page before the list has been filled once.
			mListView.setPullLoadEnable(false);

			// The adapter is given the news list itself, which handleNewsResult fills later;
			// TITLE, CONTENT and TIME bind to textView1, textView2 and textView3 in that order.
			NewsListAdapter adapter = new NewsListAdapter(
					getContext(),
					news, //数据来源
					R.layout.list_item_fragment_news,// ListItem的XML实现
					new String[] {"TITLE", "CONTENT", "TIME" },
					new int[] { R.id.textView1, R.id.textView2, R.id.textView3 });//加载布局

			// listView.setAdapter
			mListView.setAdapter(adapter);
			// 为ListView设置刷新数据的方法
			mListView.setXListViewListener(this);

			// 设置点击事件
			mListView.setOnItemClickListener(this);

			mListView.setDividerHeight(0);

			// 调整夜间模式
			adjustNightMode(State.getInstance().getCommonSettingItemValue("nightMode") == 1);
		}
	}

	@Override
	protected void initData(View view) {
		initList(view);
	}

	protected void initList(View view) {
	}

	@Override
	protected void installListener() {
		super.installListener();
		if (isInited()) {
			
		}
	}

	@Override
	protected void startWork() {
		super.startWork();
		// Only the first start triggers a load, and the flag makes the coming news reply rebuild
		// the list with the headline row first.
		if (!isInited()) {
			isLoadHeadData = true;
			onRefresh();
		}
		
	}

	/**
	 * 读取头条
	 */
	private void loadHeadline() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				NewsListTopQuery query = new NewsListTopQuery();
				
				// Index 1 with size 1 asks for just the first top item, which handleHeadlineResult
				// keeps as the headline.
				query.setIndex(1);
				query.setSize(1);
				String type = "";
				// SearchName wins over NameEn when present; if reading fails, the type stays empty
				// and the query still runs.
				try {
					if (newsType.has("SearchName")) {
						type = newsType.getString("SearchName");
					} else {
						type = newsType.getString("NameEn");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				query.setType(type);

				boolean ret = query.doGet();
				// The reply goes back through the handler so onMessage runs the next step, and the
				// query travels in obj for the result handler to cast back.
				Message msg = new Message();
				msg.arg1 = MSGID_HEADLINE_GOT;
				msg.arg2 = ret == true ? 1 : 0;
				msg.obj = query;
				handler.sendMessage(msg);
			}
		});
		t.start();
	}
	
	/**
	 * 读取头条图片
	 */
	private void loadHeadlineImage() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				String url = null;
				try {
					// headline stays null when no top item has been received, and then no image is
					// fetched.
					if (headline != null) {
						url = headline.getString("TitleImage");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				if (url != null) {
					staticQuery query = new staticQuery(true, isShowLocalImageOnly());
					query.setUrl(url);

					boolean ret = query.doGet();
					if (ret && query.getErrCode() == errCode.S_OK) {
						// 加载成功后已缓存，在这里读取出来就立即绑定
						try {
							// The decoded bitmap is stored on the headline object under LIMG,
							// where NewsListAdapter.setHeadItem reads it when it binds the
							// headline row.
							headline.put("LIMG", ImageUtils.getImage(query.getFullCachedPath(), 0.0F, 0.0F));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
				// This message is sent whether or not the image loaded, so page 1 is always
				// requested after this step; a missing picture only leaves the headline without
				// LIMG.
				Message msg = new Message();
				msg.arg1 = MSGID_HEADLINEIMG_GOT;
				handler.sendMessage(msg);
			}
		});
		t.start();
	}

	protected void loadNews(final int pgIdx) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				NewsListQuery query = new NewsListQuery();
				query.setIndex(pgIdx);
				try {
					// This reads the headline set by handleHeadlineResult. The mask id is what
					// lets the list query be told which item is already shown as the headline;
					// with no headline yet, nothing is masked.
					if (headline != null) {
						// Also applies to load-more pages, since the headline is kept between
						// refreshes.
						query.setMaskid(headline.getString("Id"));
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// The first page asks for 20 items and later pages for 10; onLoadMore derives its
				// page index from this split.
				if (pgIdx == 1) {
					query.setSize(20);
				} else {
					query.setSize(10);
				}

				String type = "";
				try {
					if (newsType.has("SearchName")) {
						type = newsType.getString("SearchName");
					} else {
						type = newsType.getString("NameEn");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				query.setType(type);
				boolean ret = query.doGet();
				Message msg = new Message();
				msg.arg1 = MSGID_NEWS_GOT;
				msg.arg2 = ret == true ? 1 : 0;
				msg.obj = query;
				handler.sendMessage(msg);
			}
		});
		t.start();
	}

	@Override
	protected void onMessage(Message msg) {
		int msgid = msg.arg1;
		switch (msgid) {
		case MSGID_HEADLINE_GOT: {
			// A failed headline request ends the refresh here, and no news page is requested.
			if (handleHeadlineResult(msg)) {
				loadHeadlineImage();
			} else {
				// 连接服务器失败
				onNetworkError();
			}			
			break;
		}
		case MSGID_HEADLINEIMG_GOT:
			loadNews(1);
			break;
		case MSGID_NEWS_GOT: {
			if (handleNewsResult(msg)) {
				onLoadOK();
			} else {
				// 连接服务器失败
				onNetworkError();
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Returns true when the reply is OK and holds an Items array, even an empty one; headline is
	 * replaced only if there is at least one item, so an empty reply keeps the previous headline.
	 */
	private boolean handleHeadlineResult(Message msg) {
		boolean result = false;
		boolean ret = msg.arg2 == 1;
		NewsListTopQuery query = (NewsListTopQuery) msg.obj;
		if (ret && query.getErrCode() == errCode.S_OK) {
			JSONObject obj = query.getResultObj();
			if (obj != null) {
				try {
					JSONArray items = obj.getJSONArray("Items");
					if (items.length() > 0) {
						headline = items.getJSONObject(0);
					}
					result = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Converts a news page reply into row maps. On a refresh the list is rebuilt, starting with
	 * the headline row; on load-more the rows are appended. Returns true only when the reply is OK
	 * with a non-null result object, even if parsing stops partway.
	 */
	private boolean handleNewsResult(Message msg) {
		boolean result = false;

		boolean ret = msg.arg2 == 1;
		NewsListQuery query = (NewsListQuery) msg.obj;

		/////////////////////////////////////////////////////////////////////////////
		// 先添加头条数据
		if(isLoadHeadData && ret && query.getErrCode() == errCode.S_OK)
		{
			// The list is cleared only once the news result has come back without an error, so a
			// failed refresh keeps the rows shown. With no headline, no headline row is added.
			news.clear();
			if (headline != null) {
				try {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("ISHEAD", "1");
					map.put("TITLE", headline.getString("Title"));
					map.put("CONTENT", headline.getString("Summary"));
					map.put("TIME",Utilities.FormatTime(headline.getString("PublishTime")));
					map.put("OBJ", headline);
					news.add(map);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		
		}
		
		/////////////////////////////////////////////////////////////////////////////

		if (ret && query.getErrCode() == errCode.S_OK) {
			JSONObject obj = query.getResultObj();
			if (obj != null) {
				try {
					JSONArray items = obj.getJSONArray("Items");
					if(items == null){
						return result;
					}
					// Each row keeps the raw item under OBJ so onItemClick can read its Id; ISHEAD
					// is the string 0 here and 1 for the headline row, and the adapter compares it
					// as a string.
					for (int i = 0; i < items.length(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						JSONObject item = items.getJSONObject(i);
						
						map.put("ISHEAD", "0");
						map.put("TITLE", item.getString("Title"));
						map.put("CONTENT", item.getString("Summary"));
						map.put("TIME",Utilities.FormatTime(item.getString("PublishTime")));
						map.put("OBJ", item);
						news.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Cleared only after a successful page, so a failed refresh keeps the flag set and
				// the next successful reply still rebuilds the list.
				isLoadHeadData = false;
				
				stopProcessDialog();
				mListView.setPullLoadEnable(true);//首次装载完毕后，启动上拉加载功能
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * 纵向拖动大于横向拖动时视为已处理
	 */
	@Override
	public boolean isFlingHandled(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// Example: a drag of 30 px across and 80 px down gives 80 > 30, so it counts as handled; a
		// tie counts as not handled.
		boolean ret = Math.abs(e2.getRawY() - e1.getRawY()) > Math.abs(e2.getRawX() - e1.getRawX());
		return ret;
	}

	@Override
	public void onRefresh() {
		// Makes the next successful page clear and rebuild the list rather than append to it.
		isLoadHeadData = true;

		doStatus = STATUS_REFRESHING;
		loadHeadline();		

		if (news.size() == 0) {
			// 第一次进入时，一定要随带进度条
			showDownloadingProcessDialog();
		}
	}

	@Override
	public void onLoadMore() {
		// Derives the next page from the row count and the 10-item page size. Example: after a
		// refresh with a headline row and 20 items there are 21 rows, so 21 / 10 + 1 = 3; without
		// a headline, 20 / 10 + 1 = 3 as well; after 10 more rows, 31 / 10 + 1 = 4.
		int pageIndex = news.size() / 10 + 1;
		doStatus = STATUS_MORE;
		loadNews(pageIndex);
	}

	// 点击列表项后的动作， 打开新闻详细页
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		if(index>=1 && isListClickOK()){// 第0位是列表的下拉刷新头
			if (!preOpenDetailPage()) {
				// The list position is one ahead of the news index because of the header.
				JSONObject item = (JSONObject) news.get(index - 1).get("OBJ");
				if (item != null) {
					try {
						// The ids list covers every row in order, including the headline row, and
						// goes to the detail page together with the clicked id.
						ArrayList<Integer> ids = new ArrayList<Integer>();
						for (int i = 0; i < news.size(); i++) {
							ids.add(((JSONObject) news.get(i).get("OBJ")).getInt("Id"));
						}

						int n = item.getInt("Id");

						// 打开新闻详细页
						Intent intent = new Intent(getContext(), NewsDetailActivity.class);
						intent.putExtra("id", n);
						intent.putExtra("ids", ids);
						intent.putExtra("name", fragmentName);
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void childSetNightMode(boolean nightMode) {
		super.childSetNightMode(nightMode);
		if (isInited()) {
			adjustNightMode(nightMode);
		}
	}

	protected void adjustNightMode(boolean nightMode) {
		mListView.setNightMode(nightMode);
	}

	@Override
	protected void onNetworkError() {
		// A load-more failure skips the base-class hook and only stops the list's indicators.
		if (doStatus == STATUS_REFRESHING) {
			super.onNetworkError();
		}
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// The refresh time shown on the list is set to the current time even after a failure, in
		// the same format as onLoadOK.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		mListView.setRefreshTime(str);

		doStatus = STATUS_NONE;
	}

	@Override
	protected void onLoadOK() {
		if (doStatus == STATUS_REFRESHING) {
			super.onLoadOK();
		}
		mListView.stopRefresh();
		mListView.stopLoadMore();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		mListView.setRefreshTime(str);

		doStatus = STATUS_NONE;
	}

	@Override
	protected View getMainView() {
		return mListView;
	}
}
