/*
 * Shows one news article at a time from a news category and prefetches the next one, whose title
 * appears in a "next" bar. onLoadMore starts a background thread that asks for one item at page
 * currentIndex + 1; its result returns as MSGID_NEWS_GOT, then a second thread attaches a photo
 * bitmap under LIMG and posts MSGID_PHOTO_GOT. The first result fills the list and at once
 * triggers a prefetch; later results only update the next-bar title. A tap on the bar or a pull-up
 * swaps the prefetched article in and fetches another. isLoading, tempNews and currentIndex are
 * the shared state tying these steps together.
 */
package com.company.traveldaily.fragment.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.news.NewsDetailActivity;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.base.staticQuery;
import com.company.traveldaily.query.news.NewsListQuery;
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
public class LabFragment extends baseFragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener, View.OnClickListener {
	final static String DEF_NEXT_TITLE = "下一篇：加载中...";
	
	/**
	 * Message kinds travel in arg1; arg2 carries the success flag for MSGID_NEWS_GOT.
	 */
	final static int MSGID_NEWS_GOT = 1;
	final static int MSGID_PHOTO_GOT = 2;
	
	private XListView mListView;
	private JSONObject newsType = null;
	
	/**
	 * The fetched article waiting to be shown, with its LIMG bitmap added by loadUserPhoto; it is
	 * set to null each time it is moved into the list.
	 */
	private JSONObject tempNews = null;
	private Bitmap defaultPhoto = null;

	/**
	 * Count of articles shown so far; 0 means the next photo result is the first article and fills
	 * the list directly.
	 */
	private int currentIndex = 0;
	/**
	 * True from the start of loadNews until the photo step finishes or the news step fails.
	 */
	private boolean isLoading = false;
	
	private boolean isLoadOK = false;

	ArrayList<Map<String, Object>> news = new ArrayList<Map<String, Object>>();
	private CommentFragmentAdapter adapter = null;
	private TextView nextTitle = null;
	private LinearLayout nextBar = null;
	
	@SuppressLint("ValidFragment")
	public LabFragment(JSONObject newsType) {
		super(R.layout.fragment_main_style_lab, "创业");
		this.newsType = newsType;
	}
	
	@Override
	protected void initView(View v){
		super.initView(v);
		
		if(!isInited()) {
			nextTitle = (TextView)findViewById(R.id.next_title);
			mListView = (XListView)findViewById(R.id.xListView);
			mListView.setPullLoadEnable(true);
	
		    adapter = new LabListAdapter(getContext(), news,
	                R.layout.list_item_fragment_lab, new String[] {"TITLE", "CONTENT", "TIME", "PHOTO"},
	                new int[] {R.id.textView1,R.id.textView2, R.id.textView3, R.id.imageView1});
			
			mListView.setAdapter(adapter);
			mListView.setXListViewListener(this);
			mListView.setOnItemClickListener(this);
			// Pull-load is switched on and then off again here, so only the final false setting
			// applies.
			mListView.setPullLoadEnable(false);    //no load more
			mListView.setDividerHeight(0);
			nextBar = (LinearLayout)findViewById(R.id.nextBar);
			nextBar.setClickable(true);
			
			adjustNightMode(State.getInstance().getCommonSettingItemValue("nightMode") == 1 ? true : false);
		}
	}
	
	@Override
    protected void initData(View v){
		initList(v);
		
		nextTitle.setText(DEF_NEXT_TITLE);
	}
	
	protected void initList(View v){
	}
	
	protected void installListener(){
		super.installListener();

		if(!isInited()) {
			nextBar.setOnClickListener(this);
		}
	}

    @Override
	protected void startWork(){
		super.startWork();
		if(!isInited()){
			// Per the code's own comment, this call on the list is what begins the first fetch.
			mListView.startLoadMore(); //real start work
		}
	}
	
	protected void loadNews(){
		//ok, start work
		isLoading = true;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ret = false;
				// Pages are 1-based: with currentIndex 0 the query asks for page 1, with size 1
				// one article per page.
				int pgIdx = currentIndex + 1;
				NewsListQuery query = new NewsListQuery();
				query.setIndex(pgIdx);
				query.setSize(1); //just only one
				String type = "";
				try {
					// SearchName is preferred over NameEn; if neither can be read, the type stays
					// empty.
					if(newsType.has("SearchName"))
						type = newsType.getString("SearchName");
					else
						type = newsType.getString("NameEn");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				query.setType(type);
				ret = query.doGet();
				Message msg = new Message();
				msg.arg1 = MSGID_NEWS_GOT;
				msg.arg2 = (ret ? 1 : 0);
				msg.obj = query;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}
	
	protected void loadUserPhoto(){
		// The default bitmap is decoded once, on the calling thread, before the worker starts.
		if(defaultPhoto == null){
			defaultPhoto = ImageUtils.getImageFromResoure(getResources(), R.drawable.pager_default, 0, 0);
		}

		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Even with no pending article, MSGID_PHOTO_GOT is still posted, so the message
				// flow continues.
				if(tempNews != null){
					JSONObject o = tempNews;
					String photoUrl = null;
					try {
						// A missing TitleImage throws, which leaves photoUrl null and falls to the
						// default photo.
						photoUrl = o.getString("TitleImage");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if(photoUrl != null){
						staticQuery query = new staticQuery(true, isShowLocalImageOnly());
						query.setUrl(photoUrl);
						// Only a finished request with S_OK uses the cached image; a failed
						// request or another error code stores the default photo.
						if(query.doGet()){
							if(query.getErrCode() == errCode.S_OK){
								Bitmap bm = ImageUtils.getImage(query.getFullCachedPath(), 0, 0);
								try {
									o.put("LIMG", bm);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else{
								try {
									o.put("LIMG", defaultPhoto);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}else{
							try {
								o.put("LIMG", defaultPhoto);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}else{
						try {
							o.put("LIMG", defaultPhoto);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				//send message
				Message msg = new Message();
				msg.arg1 = MSGID_PHOTO_GOT;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}
	
	protected void onMessage(android.os.Message msg){
		int msgid = msg.arg1;
		switch(msgid){
		case MSGID_NEWS_GOT:
		{
			// On failure isLoading is cleared here because no photo step will follow to clear it.
			if(!handleNewsGotResult(msg)){
				isLoading = false;
				onNetworkError();
			}else{
				loadUserPhoto();
			}
			break;
		}
		case MSGID_PHOTO_GOT:
		{
			handlePhotoGotResult(msg);
			//make sure onLoadOK is called only once
			if(!isLoadOK){
				isLoadOK = true;
				onLoadOK();
			}
			break;
		}
		}
	}
	
	private boolean handleNewsGotResult(android.os.Message msg){
		// Success needs all four: the thread's flag, S_OK, a non-null result object and a
		// non-empty Items array, of which only element 0 is kept.
		boolean ret = (msg.arg2 == 1);
		
		NewsListQuery query = (NewsListQuery)msg.obj;
		boolean gotNewsOK = false;
		if(ret){
			if(query.getErrCode() == errCode.S_OK){
				JSONObject obj = query.getResultObj();
				if(obj != null){
					try {
						JSONArray titems = obj.getJSONArray("Items");
						if(titems != null && titems.length() > 0){
							tempNews = titems.getJSONObject(0);							
							gotNewsOK = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return gotNewsOK;
	}
	
	private boolean handlePhotoGotResult(android.os.Message msg) {
		boolean ret = false;
		// The fetch is over before the first item's onLoadMore starts the next one.
		isLoading = false;
		// currentIndex is still 0 only for the first article after start or refresh.
		if(currentIndex == 0) {
			ret = handlePhotoGotResultForFirst(msg);
			// Prefetches the following article at once: after the first result currentIndex is 1,
			// so this requests page 2.
			onLoadMore();
		} else
			ret = handlePhotoGotResultForNext(msg);
		return ret;
	}
	
	private boolean handlePhotoGotResultForFirst(android.os.Message msg) {
		mListView.stopRefresh();
		mListView.stopLoadMore();
			
		if(tempNews != null){
			String title = "";
			String content = "";
			String time = "";
			Bitmap photo = null;
			try {
				title = tempNews.getString("Title");
				content = tempNews.getString("Summary");
				time = tempNews.getString("PublishTime");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				photo = (Bitmap)tempNews.get("LIMG");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("TITLE", title);
			map.put("CONTENT", content);
			map.put("PHOTO", photo);
			map.put("TIME", Utilities.FormatTime(time));
			map.put("OBJ", tempNews);
			
			
			// The list holds a single article, so each new one replaces the old one.
			news.clear();
			news.add(map);
			adapter.notifyDataSetChanged();
		}
		//update the time
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy年MM月dd日 HH:mm:ss"); 
		Date curDate =  new Date(System.currentTimeMillis());//获取当前时间 
		String str = formatter.format(curDate);
		mListView.setRefreshTime(str);
		
		tempNews = null;
		
		// Moves from 0 to 1 so later photo results take the next-bar path.
		currentIndex++;
		
		return true;
	}
	
	private boolean handlePhotoGotResultForNext(android.os.Message msg) {
		String title = "";
		if(tempNews != null){
			try {
				title = tempNews.getString("Title");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		nextTitle.setText("下一篇：" + title);
		
		return true;
	}
	
	private void switchToNext(){
		// Shows the prefetched article and advances the page, for example from currentIndex 1 to
		// 2, so the next loadNews asks for page 3.
		if(tempNews != null){
			String title = "";
			String content = "";
			String time = "";
			Bitmap photo = null;
			try {
				title = tempNews.getString("Title");
				content = tempNews.getString("Summary");
				time = tempNews.getString("PublishTime");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				photo = (Bitmap)tempNews.get("LIMG");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("TITLE", title);
			map.put("CONTENT", content);
			map.put("PHOTO", photo);
			map.put("TIME", Utilities.FormatTime(time));
			map.put("OBJ", tempNews);
			
			news.clear();
			news.add(map);
			
			adapter.notifyDataSetChanged();
		}
		
		tempNews = null;
		
		currentIndex++;
	}

	@Override
	public boolean isFlingHandled(MotionEvent e1, MotionEvent e2, float velocityX,  float velocityY) {
		boolean ret = false;
		
		// Compares raw finger travel: dx 10 and dy 40 returns true, blocking horizontal paging for
		// a mostly vertical fling.
		if(Math.abs(e2.getRawY() - e1.getRawY()) > Math.abs(e2.getRawX() - e1.getRawX())){
			//disable left/right scroll if y has moved more than x
			ret = true;
		}
		
		return ret;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List position 0 is the header, so row N of news sits at position N + 1.
		if(position < 1) 
			return; //0 is head
		// Opens the detail screen with the article's Id only when the base class allows list
		// clicks and preOpenDetailPage does not take over.
		if (isListClickOK() && !preOpenDetailPage()) {
    		//open detail
	        JSONObject o = (JSONObject)news.get(position - 1).get("OBJ"); //skip head
	        if(o != null){
	        	try {
					int i = o.getInt("Id");
					//open it
					Intent intent = new Intent(this.getContext(), NewsDetailActivity.class);
					intent.putExtra("id", i);
					intent.putExtra("name", fragmentName);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
    	}
	}
	
	@Override
	public void onRefresh() {
		if(!isLoading){
			// A refresh starts over from page 1 and clears the shown and pending articles.
			currentIndex = 0;
			
			tempNews = null;
			news.clear();
			adapter.notifyDataSetChanged();
			
			nextTitle.setText(DEF_NEXT_TITLE);
			
			onLoadMore();
		}else{
			// A fetch is already running, so the pull indicators are just closed.
			mListView.stopRefresh();
        	mListView.stopLoadMore();
		}
	}
	
	@Override
	public void onLoadMore() {	
		// When idle this starts a fetch; when a fetch is running it shows whatever article is
		// pending and resets the next-bar title.
		if(!isLoading){
			loadNews();
		}else{
			//show the fetched news
			switchToNext();
			nextTitle.setText(DEF_NEXT_TITLE);
		}
		
		mListView.stopRefresh();
    	mListView.stopLoadMore();
	}

	@Override
	public void onClick(View v) {
		// Taps during a fetch are ignored; otherwise the pending article is shown and the one
		// after it is fetched.
		if(!isLoading){
			switchToNext();
			nextTitle.setText(DEF_NEXT_TITLE);
			onLoadMore();
		}
	}
	
	@Override
	public void childSetNightMode(boolean nightMode){
		super.childSetNightMode(nightMode);
		// Views exist only after initView, so the list is recolored only once the fragment is
		// initialized.
		if(isInited()){
			adjustNightMode(nightMode);
		}
	}
	
	protected void adjustNightMode(boolean nightMode){
		mListView.setNightMode(nightMode);
	}
}
