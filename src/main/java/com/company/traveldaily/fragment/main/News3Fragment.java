/*
 * Shows a pull-to-refresh list of news items of one type, each with a thumbnail, loaded in two
 * background stages. loadNews fetches a page on a new thread, and its reply, dispatched by
 * onMessage, goes to handleNewsResult, which parks the Items array in tempNews. loadPhoto then
 * starts a second thread that downloads each item's TitleImage, stores the scaled bitmap back in
 * the item under LIMG, and posts the array back. handlePhotoGotResult merges that page into news,
 * the rows the adapter reads, and the size of news also picks the next page. Tapping a row opens a
 * detail page that is given the ids of all loaded rows.
 */
package com.company.traveldaily.fragment.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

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
public class News3Fragment extends baseFragment implements XListView.IXListViewListener,AdapterView.OnItemClickListener{
	static final int MSGID_NEWS_GOT = 1;
	/**
	 * Posted by the photo thread once each item of the page has an LIMG entry, either its own
	 * bitmap or the default.
	 */
	static final int MSGID_PHOTO_GOT = 2;

	private XListView mListView;
	
	//news type 
	private JSONObject newsType = null;
	
	/**
	 * Holds the Items of the page just received until loadPhoto hands them to its thread, which
	 * passes them on to the merge. It is cleared after each merge.
	 */
	private JSONArray tempNews = null;
	
	/**
	 * Decoded once on first use and shared by every item whose photo is missing or fails to load.
	 */
	private Bitmap defaultPhoto = null;
	
	/**
	 * Holds 80dp in pixels, set in initData, and used as the decode width for both the default and
	 * the downloaded photos.
	 */
	private int photoWidth = 0;

	/**
	 * Row maps with TITLE, CONTENT, TIME and PHOTO for the adapter and OBJ for the raw item; its
	 * size sets the next page number.
	 */
	ArrayList<Map<String, Object>> news = new ArrayList<Map<String, Object>>();
	
	@SuppressLint("ValidFragment")
	public News3Fragment(JSONObject newsType){
		super(R.layout.fragment_main_style_translation,"环球旅讯");
		this.newsType = newsType;
	}
	
	@Override
	protected void initView(View v) {
		super.initView(v);
		
		if(!isInited()){
			mListView = (XListView) this.findViewById(R.id.xListView);
			mListView.setPullLoadEnable(true);
			
			TranslationListAdapter adapter = new TranslationListAdapter(getContext(),
	                news, R.layout.list_item_fragment_translation, new String[] { "TITLE",
	                        "CONTENT","TIME","PHOTO"}, new int[] { R.id.textView1,
	                        R.id.textView2,R.id.textView3,R.id.imageView1 });
			mListView.setAdapter(adapter);
			mListView.setXListViewListener(this);
			mListView.setOnItemClickListener(this);
			mListView.setDividerHeight(0);
			
			adjustNightMode(State.getInstance().getCommonSettingItemValue("nightMode")==1);
			
			// Kept hidden until handlePhotoGotResult merges a page.
			mListView.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	protected void initData(View v) {
		initList(v);
		photoWidth = Utilities.dip2px(getContext(), 80);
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
		if(!isInited()){
			// Only the first start triggers a load; later starts keep the rows already fetched.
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
				msg.arg2 = ret? 1:0;
				msg.obj = query;
				News3Fragment.this.handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	@Override
	protected void onMessage(Message msg) {
		int msgid = msg.arg1;
		switch(msgid){
		case MSGID_NEWS_GOT:{
			if(handleNewsResult(msg)){
				// A usable page goes on to the photo stage, and the list changes only after the
				// photos are in.
				loadPhoto();
			}else{
				onNetworkError();
			}
		}
		break;
		case MSGID_PHOTO_GOT:{
			handlePhotoGotResult(msg);
			// Runs after every photo pass, whether or not the page had items.
			onLoadOK();
			break;
		}
		}
	}
	
	private boolean handleNewsResult(Message msg){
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
			// Stored here for loadPhoto, which onMessage calls next on success.
			tempNews = obj.getJSONArray("Items");
		}catch (JSONException e) {
			e.printStackTrace();
		}

		return true;
	}
	
	protected void loadPhoto(){
		//1.get default photo
		if(defaultPhoto == null){
			// Loaded lazily so the resources are read only when the first photo pass runs.
			defaultPhoto = ImageUtils.getImageFromResoure(this.getResources(), R.drawable.pager_default, photoWidth, 0);
		}
		//2.get real photo
		//iterate every item to load its photo...
		// Each pass keeps its own page, so overlapping loads cannot swap or clear it under it.
		final JSONArray items = tempNews;
		Thread thread=new Thread(new Runnable(){
			@Override
			public void run() {
				if(items!=null){
					for(int i=0;i<items.length();i++){
						String photoUrl = null;
						JSONObject o = null;
						try{
							o = items.getJSONObject(i);
							// An item without TitleImage keeps photoUrl null and gets the default
							// photo.
							photoUrl = o.getString("TitleImage");
						}catch(JSONException e){
							e.printStackTrace();
						}
						if(photoUrl != null){
							// The image is fetched through staticQuery, and the bitmap is decoded
							// from its cached file at photoWidth.
							staticQuery query = new staticQuery(true, isShowLocalImageOnly());
							query.setUrl(photoUrl);
							if(query.doGet() && (query.getErrCode() == errCode.S_OK)){
								Bitmap bm = ImageUtils.getImage(query.getFullCachedPath(), photoWidth, 0);
								try{
									// Writing into the item itself carries the bitmap to
									// handlePhotoGotResult inside the array sent in msg.obj.
									o.put("LIMG", bm);
								}catch(JSONException e){
									e.printStackTrace();
								}
							}else{
								try{
									o.put("LIMG", defaultPhoto);
								}catch(JSONException e){
									e.printStackTrace();
								}
							}
						}else{
							try{
								o.put("LIMG", defaultPhoto);
							}catch(JSONException e){
								e.printStackTrace();
							}
						}
					}
				}
				Message msg = new Message();
				msg.arg1 = MSGID_PHOTO_GOT;
				msg.obj = items;
				// Sent even when items is null, so the refresh indicators are always stopped.
				News3Fragment.this.handler.sendMessage(msg);
			}
		});
		thread.start();
	}
	
	private boolean handlePhotoGotResult(Message msg){
		// On a head load the old rows are removed before the page is merged, so a refresh replaces
		// the list instead of appending to it.
		if(isLoadHeadData) news.clear();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		JSONArray items = (JSONArray)msg.obj;
		if(items!=null){
			mListView.setVisibility(View.VISIBLE);
			//merge the page to news
			for(int i=0;i<items.length();i++){
				Map<String,Object> map=new HashMap<String,Object>();
				JSONObject item = null;
				String title = "";
				String content = "";
				String time = "";
				Bitmap photo = null;
				// Fields are read in order, and a missing one leaves itself and the fields after
				// it empty; for example, with no Summary the title is kept but content and time
				// stay empty.
				try{
					item = items.getJSONObject(i);
					title = item.getString("Title");
					content = item.getString("Summary");
					time = item.getString("PublishTime");
				}catch(JSONException e){
					e.printStackTrace();
				}
				try{
					// LIMG was set by the photo thread; if the entry is missing, the photo stays
					// null.
					photo = (Bitmap)item.get("LIMG");
				}catch(JSONException e){
					e.printStackTrace();
				}
				map.put("TITLE",title);
				map.put("CONTENT", content);
				map.put("PHOTO", photo);
				map.put("TIME", Utilities.FormatTime(time));
				map.put("OBJ", item);
				news.add(map);
			}
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date curDate =  new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		mListView.setRefreshTime(str);
		
		// Dropped after each merge; the photo thread keeps its own reference to the array.
		tempNews = null;
		this.stopProcessDialog();
		// Reset only after a merge, so the next onLoadMore computes a page from the row count.
		isLoadHeadData = false;
		return true;
	}

	public boolean isFlingHandled(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// True when the gesture moves more vertically than horizontally; for example, dy 120 with
		// dx 40 returns true.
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
		if(news.size()==0){
			showDownloadingProcessDialog();
		}
		// A head load fetches page 1; otherwise the page is rows/10+1, so 20 rows request page 3
		// and 30 rows request page 4.
		loadNews((isLoadHeadData==true)?1:(news.size()/10+1));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the XListView header, so rows start at 1 and map to news index position-1.
		if(position>=1&&isListClickOK()){
			if(preOpenDetailPage()) return;
			JSONObject o = (JSONObject)(news.get(position-1).get("OBJ"));
			if(o==null) return;
			try{
				ArrayList<Integer> ids= new ArrayList<Integer>();
				// The ids of every loaded row go along in list order; a single row without an Id
				// aborts the whole open.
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
