/*
 * Shows the annual summit articles in an XListView that supports pull-to-refresh and load-more.
 * Loading takes two worker-thread steps chained through the handler. First loadNews fetches a page
 * with NewsSummitQuery and handleNewsGotResult stores its Items in tempNews. Then loadUserPhoto
 * downloads each item's TitleImage into the item's "LIMG" key. The photo message makes
 * handlePhotoGotResultForFirst turn tempNews into row maps in news. isLoadHeadData, set by
 * onRefresh and cleared by onLoadMore, decides whether existing rows are cleared before new rows
 * are appended.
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
import android.widget.Toast;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.news.NewsDetailActivity;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.base.staticQuery;
import com.company.traveldaily.query.news.NewsSummitQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.ImageUtils;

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
public class SummitFragment extends baseFragment implements XListView.IXListViewListener,
	AdapterView.OnItemClickListener, View.OnClickListener {
	static final int MSGID_NEWS_GOT = 1;
	static final int MSGID_PHOTO_GOT= 2;
	private XListView mListView;
	/**
	 * Items of the latest response, handed from the news handler to the photo thread and then to
	 * the row builder. It is null when a response gave nothing to show.
	 */
	private JSONArray tempNews = null;
	private Bitmap defaultPhoto = null;
	/**
	 * Page index: set to 1 by onRefresh and pre-incremented by onLoadMore.
	 */
	private int currentIndex = 0;
	private boolean isLoading = false;
	private boolean isLoadOK = false;
	static final String DEF_NEXT_TITLE = "下一篇：加载中...";
	/**
	 * Rows for the adapter, keyed by the names in the adapter's from array, plus "OBJ" holding the
	 * source JSON item for click handling.
	 */
	ArrayList<Map<String, Object>> news = new ArrayList<Map<String, Object>>();  
	private SummitListAdapter adapter = null;
	private TextView nextTitle = null;
	private LinearLayout nextBar = null;

	@SuppressLint("ValidFragment")
	public SummitFragment(JSONObject type) {
		super(R.layout.fragment_main_style_summit, "年度峰会");
	}

	@Override
	protected void initView(View v) {
		super.initView(v);
		
		if( !isInited() ) {
			nextTitle = (TextView)findViewById(R.id.next_title);
			mListView = (XListView) findViewById(R.id.xListView);
			// Each key in the from array fills the view at the same position in the to array, for
			// example "TITLE" to textView1 and "PHOTO" to imageView1.
			adapter = new SummitListAdapter(getContext(), news,
					R.layout.list_item_fragment_summit, 
					new String[] { "TITLE", "CONTENT", "TIME", "PHOTO" },
					new int[] { R.id.textView1, R.id.textView2, R.id.textView3, R.id.imageView1 }
			);
			mListView.setAdapter(adapter);
			mListView.setXListViewListener(this);
			mListView.setOnItemClickListener(this);
			
			mListView.setPullLoadEnable(true);
			mListView.setDividerHeight(0);
			
			nextBar = (LinearLayout)findViewById(R.id.nextBar);
			nextBar.setClickable(false);
			
			adjustNightMode( State.getInstance().getCommonSettingItemValue("nightMode")==1 );
			
			// The list stays hidden until the first rows are built, when
			// handlePhotoGotResultForFirst makes it visible.
			mListView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void initData(View v) {
		initList(v);
		nextTitle.setText(DEF_NEXT_TITLE);
	}

	protected void initList(View v) {
	}
	
	@Override
	protected void installListener() {
		super.installListener();
		if( !isInited() ) {
		}
	}

	@Override
	protected void startWork() {
		super.startWork();
		if( isInited() ) {
			
		} else {
			// The first start performs a refresh, which also shows the dialog because news is
			// still empty.
			onRefresh();
		}
	}
	
	//load news
	protected void loadNews( final int pageIndex ) {
		Thread thread = new Thread(new Runnable(){  
            @Override   
            public void run(){
            	NewsSummitQuery query = new NewsSummitQuery();
            	query.setIndex(pageIndex);
            	// The return value is ignored. The outcome reaches the handler only as the error
            	// code in arg2.
            	query.doGet();
            	Message msg = new Message();
            	msg.arg1 = MSGID_NEWS_GOT;
            	msg.arg2 = query.getErrCode();
            	msg.obj = query;
            	handler.sendMessage( msg );
            }
		});  
        thread.start();
	}
	
	protected void loadUserPhoto() {
		// The fallback bitmap is decoded once and reused for every item without a usable image.
		if( defaultPhoto == null ) {
			defaultPhoto = ImageUtils.getImageFromResoure(getResources(), R.drawable.pager_default, 0, 0);
		}
		// The thread works on the list it was started for, whatever a later load puts in tempNews.
		final JSONArray items = tempNews;
		Thread thread = new Thread(new Runnable(){  
            @Override   
            public void run(){
            	if( items != null ) {
	            	for(int i=0; i<items.length(); i++) {
	            		JSONObject o = null;
	            		try {
							o = items.getJSONObject(i);
						} catch (JSONException e1) { e1.printStackTrace();}
						String photoUrl = null;
						try {
							photoUrl = o.getString("TitleImage");
						} catch (JSONException e) { e.printStackTrace(); }
	            		if( photoUrl != null ) {
	            			staticQuery query = new staticQuery(true, isShowLocalImageOnly());
	            			query.setUrl( photoUrl );
	            			boolean ret = query.doGet();
	            			if( ret && query.getErrCode()==errCode.S_OK ) {
	            				Bitmap bm = ImageUtils.getImage(query.getFullCachedPath(), 0, 0);
	            				try {
									// The bitmap is stored on the JSON item itself, so the row
									// builder reads it back from "LIMG".
									o.put("LIMG", bm);
								} catch (JSONException e) { e.printStackTrace(); }
	            			} else {	//default image!
	            				try {
									o.put("LIMG", defaultPhoto);
								} catch (JSONException e) { e.printStackTrace(); }
	            			}
	            		} else {
	            			try {
	            				o.put("LIMG", defaultPhoto);
	            			} catch (JSONException e) { e.printStackTrace(); }
	            		}
	            	}
            	}
            	
            	// The photo message is sent even when items is null, so the photo handler still
            	// stops the list indicators and the dialog.
            	Message msg = new Message();
            	msg.arg1 = MSGID_PHOTO_GOT;
            	handler.sendMessage( msg );
            }
		});  
        thread.start();
	}
	
	@Override
	protected void onMessage(Message msg) {
		int msgid = msg.arg1;
		switch(msgid) {
		case MSGID_NEWS_GOT:
		{
			boolean ret = handleNewsGotResult(msg);
			if( !ret ) {
				onNetworkError();
			} else {
				// Photos are fetched only after a successful news result. A failure skips photos
				// and rows entirely.
				loadUserPhoto();
			}
		}
		break;
		case MSGID_PHOTO_GOT:
		{
			handlePhotoGotResult(msg);
			onLoadOK();
		}
		break;
		}
	}
	
	private boolean handleNewsGotResult( Message msg ) {
		boolean ret = true;
		
		int errorCode = msg.arg2;
		NewsSummitQuery query = (NewsSummitQuery)msg.obj;
		// 10134 is handled as "no more": tempNews is cleared and the result still counts as
		// success, so the photo step runs with nothing to add.
		if( errorCode == 10134 ) {	//no more
			tempNews = null;
			Toast.makeText(getContext(), query.getRespMessage(), Toast.LENGTH_LONG).show();
		} else if( errorCode != errCode.S_OK ) {
			// Any other non-S_OK code leaves tempNews untouched and returns false, which reports a
			// network error instead of loading photos.
			ret = false;
		} else {
			JSONObject obj = query.getResultObj();
			if( obj == null ) {
				tempNews = null;
				Toast.makeText(getContext(), query.getRespMessage(), Toast.LENGTH_LONG).show();
			} else {
				JSONArray titems;
				try {
					titems = obj.getJSONArray("Items");
					if( titems != null && titems.length() > 0 ) {
						// Items is read again here. It is the same array just checked as
						// non-empty.
						tempNews = obj.getJSONArray("Items");		
					} else {
						tempNews = null;
						Toast.makeText(getContext(), query.getRespMessage(), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) { ret = false; e.printStackTrace();};					
			}
		}
		
		return ret;
	}
	
	private boolean handlePhotoGotResult( Message msg ) {
		boolean ret = handlePhotoGotResultForFirst(msg);
		isLoading = false;	//for next loads.
		return ret;
	}
	
	private boolean handlePhotoGotResultForFirst( Message msg ) {
			// On a refresh, old rows are cleared only now that the new result has arrived, so the
			// old list stays visible during loading.
			if( isLoadHeadData ) {
				news.clear();
				adapter.notifyDataSetChanged();
				isLoadHeadData = false;
			}
        	// Both indicators are stopped whichever request started them.
        	mListView.stopRefresh();
        	mListView.stopLoadMore();
        	
			boolean ret = true;
		
			try {
				// With nothing to add, the method returns before the refresh time is updated.
				// After a refresh this leaves the list empty.
				if( tempNews == null ) {
					stopProcessDialog();
					return false;
				}
				mListView.setVisibility(View.VISIBLE);
				
				for(int i=0; i<tempNews.length(); i++) {
					JSONException lastException = null;
					Bitmap photo = null;
					String time = "";
					JSONObject o = (JSONObject)tempNews.get(i);
					try {
						// ContentAppend becomes the time text with each '|' turned into a line
						// break, so "A|B" shows as two lines. If the key is missing, time stays ""
						// and the exception is printed.
						time = o.getString("ContentAppend");
						if( time != null ) {
							time = time.replace('|', '\n');
						}
					} catch (JSONException e1) { lastException = e1;}
					if( lastException != null ) {
						lastException.printStackTrace();
					}
					try {
						photo = (Bitmap)o.get("LIMG");
					} catch (JSONException e1) { e1.printStackTrace();}
					
					Map<String, Object> map = new HashMap<String, Object>();
		            // A missing Title or Summary throws out of the loop, so rows built before that
		            // item are kept and later items are dropped.
		            map.put("TITLE", o.getString("Title"));
		            map.put("CONTENT", o.getString("Summary"));
		            map.put("TIME", time);
		            map.put("OBJ", o);
		            map.put("PHOTO", photo);
					news.add(map);
				}
			} catch (JSONException e) { e.printStackTrace(); }
			
			// The label shows the local time of this update in the given pattern.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");      
            Date curDate =  new Date(System.currentTimeMillis());//获取当前时间       
            String	str = formatter.format(curDate); 
			
    		mListView.setRefreshTime(str);
             
    		adapter.notifyDataSetChanged();
    		mListView.invalidate();
    		stopProcessDialog();
    		
    		return ret;
	}
	
	private boolean handlePhotoGotResultForNext( Message msg ) {
		boolean ret = true;
		
		return ret;
	}
	
	@Override
	public boolean isFlingHandled(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean ret = false;
		
		// A fling counts as handled here when its vertical distance exceeds its horizontal
		// distance. For example, dy 120 and dx 40 returns true, while dy 30 and dx 90 returns
		// false.
		if( Math.abs(e2.getRawY()-e1.getRawY()) > Math.abs(e2.getRawX()-e1.getRawX()) ) {
			ret = true;
		}
		
		return ret;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is skipped and rows are read at position-1, matching a header row placed
		// ahead of the data.
		if( position>=1 && isListClickOK() && !preOpenDetailPage() ) {
			JSONObject o = (JSONObject)news.get(position-1).get("OBJ");
			if( o != null ) {
				try {
					int i = o.getInt("Id");
					Intent intent = new Intent(getContext(), NewsDetailActivity.class);
					intent.putExtra("id", i);
					intent.putExtra("name", fragmentName );
					
					ArrayList<Integer> ids = new ArrayList<Integer>(); 
					for(int j=0; j<news.size(); j++) {
						// Ids of all rows are collected in list order. A row whose OBJ lacks Id
						// throws, and nothing is opened.
						ids.add( ((JSONObject)(news.get(j).get("OBJ"))).getInt("Id") );
					}
					intent.putExtra("ids", ids);
					startActivity(intent);					
				} catch (JSONException e) { e.printStackTrace(); }
			}
		}
	}
	
	//DataSource... for mListView
	@Override
	public void onRefresh() {
		currentIndex = 1;
		isLoadHeadData = true;
		// The blocking dialog is shown only when no rows exist yet. Otherwise the list's own
		// refresh indicator is enough.
		if( news.size() == 0 ) {
			showDownloadingProcessDialog();
		}
		loadNews(currentIndex);
	}

	@Override
	public void onLoadMore() {
		isLoadHeadData = false;
		
		// Pre-increment requests the page after the last one, so page 2 follows a refresh at page
		// 1.
		loadNews(++currentIndex);
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public void childSetNightMode(boolean nightMode) {
		super.childSetNightMode(nightMode);
		if( isInited() ) {
			adjustNightMode(nightMode);
		}
	}

	protected void adjustNightMode( boolean nightMode ) {
		// Row text colours are not changed here. The adapter reads the night mode setting each
		// time it builds a row.
		mListView.setNightMode(nightMode);
	}

	@Override
	protected View getMainView() {
		return mListView;
	}
}
