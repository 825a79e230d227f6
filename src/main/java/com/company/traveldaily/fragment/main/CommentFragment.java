/*
 * Shows a pull-to-refresh list of comments for one news type, fetched ten per page, and opens the
 * detail screen when a row is tapped. A refresh or load-more request runs the list query on a
 * worker thread, which posts its result back. onMessage then keeps the page's items in tempNews
 * and starts a second worker that attaches a round author photo to each item under LIMG. When that
 * worker reports back, the items become row maps in news, which the adapter shows; old rows are
 * dropped only when isLoadHeadData marks a refresh. tempNews and isLoadHeadData carry state
 * between these steps, so rows are built only after the photo pass.
 */
package com.company.traveldaily.fragment.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.news.NewsDetailActivity;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.base.staticQuery;
import com.company.traveldaily.query.news.NewsListQuery;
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
public class CommentFragment extends baseFragment implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {
	private XListView mListView;

	

	/**
	 * Message ids travel in arg1, not what; arg2 holds a success flag for the comments query.
	 */
	static final int MSGID_COMMENTS_GOT = 1;
	static final int MSGID_USERPHOTO_GOT = 2;
	
	/**
	 * Raw items of the page just fetched; it is set by the query result, filled with LIMG bitmaps
	 * by the photo worker, turned into rows, then reset to null.
	 */
	private JSONArray tempNews = null;
	private Bitmap defaultPhoto = null;
	
	/**
	 * Picks the query type in loadComments: SearchName if present, otherwise NameEn.
	 */
	private JSONObject newsType = null;
	@SuppressLint("ValidFragment")
	public CommentFragment(JSONObject newsType) {
		super(R.layout.fragment_main_style_comment, "评论");
		this.newsType = newsType;
		
	}

	@Override
	protected void initView(View v) {
		super.initView(v);
		if (!isInited()) {
			mListView = (XListView) findViewById(R.id.xListView);
			
			// Load-more stays off until the first page has been shown; handleUserPhotoGotResult
			// turns it on.
			mListView.setPullLoadEnable(false);
			// Keys and view ids pair up by position, so NAME fills textView1 and PHOTO fills
			// imageView1; the adapter reads the news list, which is filled later.
			CommentFragmentAdapter adapter = new CommentFragmentAdapter(getContext(), news, R.layout.list_item_fragment_comment, new String[]{"NAME","CORP","POSITION","TITLE","CONTENT","TIME","PHOTO"}, new int[] {R.id.textView1,R.id.textView2,R.id.textView3,R.id.textView4,R.id.textView5,R.id.textView6,R.id.imageView1});
			mListView.setAdapter(adapter);
			mListView.setXListViewListener(this);
			mListView.setOnItemClickListener(this);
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

		if (isInited()) {
		}
	}

	@Override
	protected void startWork() {
		super.startWork();
		// Only the first start triggers a refresh; later starts keep the rows already loaded.
		if (!isInited()) {
			onRefresh();
		}
	}
	
	/**
	 * pageIndex starts at 1; the result is posted through the inherited handler with the query
	 * itself in obj.
	 */
	protected void loadComments(int pageIndex){
		final int pgIdx = pageIndex;
		
		Thread th = new Thread(new Runnable(){

			@Override
			public void run() {

				NewsListQuery q = new NewsListQuery();
				q.setIndex(pgIdx);
				q.setSize(10);
				String type = "";
				// If neither key exists the exception is only printed and the query is sent with
				// an empty type.
				try {
					if(newsType.has("SearchName"))
					{
						type = newsType.getString("SearchName");
					}
					else{
						type = newsType.getString("NameEn");
					}
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				q.setType(type);

				boolean ret = q.doGet();

				Message msg = new Message();
				msg.arg1 = MSGID_COMMENTS_GOT;
				msg.arg2 = ret ? 1 : 0;
				msg.obj = q;
				handler.sendMessage(msg);

			}
		});
		th.start();
	}

	/**
	 * The default photo is built once and reused for every row whose author photo can't be fetched
	 * or is absent.
	 */
	protected void loadUserPhoto(){
		if(defaultPhoto == null)
		{
			
			defaultPhoto = ImageUtils.getImageFromResoure(getResources(), R.drawable.ic_default_user, 160.0f, 0.0f);
			defaultPhoto = ImageUtils.toCircleBitmap(defaultPhoto, true,  Color.rgb(255,255,255), 1);
		}
		
		// The thread works on the page it was started for, whatever a later load puts in tempNews.
		final JSONArray items = tempNews;
		Thread th = new Thread(new Runnable(){
			@Override
			public void run() {
				
				
				if(items != null)
				{
					for (int i = 0; i < items.length(); i++) {
						String photoUrl = null;
						JSONObject o = null;
						try {
							o = items.getJSONObject(i);
							photoUrl = o.getJSONObject("Author").getString("Photo");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
						// Each item gets LIMG set either way, so the row builder can read it: the
						// fetched and circled bitmap on success, the default otherwise.
						if (photoUrl != null) {
							staticQuery iq = new staticQuery(true, isShowLocalImageOnly());
							iq.setUrl(photoUrl);

							boolean ret = iq.doGet();
							if (ret && iq.getErrCode() == errCode.S_OK) {
								Bitmap bm = ImageUtils.getImage(
										iq.getFullCachedPath(),
										160.0f, 0.0f);
								bm = ImageUtils.toCircleBitmap(bm, true, Color.rgb(255,255,255),1);
								try {
									o.put("LIMG", bm);  
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								try {
									o.put("LIMG", defaultPhoto);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						else{
							try {
								o.put("LIMG", defaultPhoto);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				
				// Sent even when items is null, so the list still stops refreshing and the dialog
				// closes.
				Message msg = new Message();
				msg.arg1 = MSGID_USERPHOTO_GOT;
				handler.sendMessage(msg);
			}
			
		});
		th.start();

	}
	@Override
	protected void onMessage(Message msg) {
		int msgid = msg.arg1;
		switch (msgid){
		case MSGID_COMMENTS_GOT:{
			boolean ret = handleCommentsGotResult(msg);
			// A failed query skips the photo pass and leaves tempNews as it was.
			if(!ret){
				onNetworkError();
			}
			else{
				loadUserPhoto();
			}
			break;
		}
		case MSGID_USERPHOTO_GOT:{
			// Runs before rows are built, whatever handleUserPhotoGotResult finds.
			onLoadOK();
			boolean ret = handleUserPhotoGotResult(msg);
			break;
		}
		}
	}
	

	

	/**
	 * Returns true on success with a result object, or on error code 10134; any other outcome
	 * counts as a network error.
	 */
	private boolean handleCommentsGotResult(Message msg) {
		boolean ret = (msg.arg2 == 1);
		boolean newRet = false;

		NewsListQuery iq = (NewsListQuery) msg.obj;
		if (ret && iq.getErrCode() == errCode.S_OK) {
			JSONObject obj = iq.getResultObj();
			if (obj != null) {
				try {
					tempNews = obj.getJSONArray("Items");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				newRet = true;
			}
		} else if (iq.getErrCode() == 10134) {
			// 10134: there are no more comments; the rows shown stay as they are.
			Toast.makeText(getContext(), iq.getRespMessage(), Toast.LENGTH_LONG).show();
			newRet = true;
		}
		
		return newRet;
	}

	private boolean handleUserPhotoGotResult(Message msg) {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setPullLoadEnable(true);
		// tempNews is null when the query brought no new items, so the current rows are neither
		// cleared nor extended.
		if(tempNews!=null){
			
			if(isLoadHeadData){
				news.clear();
			}
			
			for(int i=0; i < tempNews.length(); i++){
				Map<String, Object> map = new HashMap<String, Object>();
				JSONObject item = null;
				JSONObject author = null;
				// Fields keep these defaults when a key is missing: if Author has Name but no
				// Company, the name is set and corp and position stay at their defaults.
				String name = "示例媒体";
				String corp = "示例媒体";
				String position = "";
				String title = "";
				String content = "";
				String time = "";
				Bitmap photo = null;
				try {
					item = tempNews.getJSONObject(i);
					title = item.getString("Title");
					content = item.getString("Summary");
					time = item.getString("PublishTime");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					photo = (Bitmap) item.get("LIMG");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				try {
					author =  item.getJSONObject("Author");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(author!=null){
					try {
						name = author.getString("Name");
						corp = author.getString("Company");
						position = author.getString("Title");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				map.put("NAME", name);
				map.put("CORP", corp);
				map.put("POSITION", position);
				map.put("TITLE", title);
				map.put("CONTENT", content);
				map.put("PHOTO", photo);
				map.put("TIME", Utilities.FormatTime(time));
				// The raw item is kept so onItemClick can read its Id.
				map.put("OBJ", item);
				news.add(map);
				
			}
		}
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy年MM月dd日 HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间
		String str = formatter.format(curDate);
		mListView.setRefreshTime(str);
		// Cleared so a later empty result can't add this page's items again.
		tempNews = null;
        stopProcessDialog();
        
        // Later requests count as load-more until the next refresh sets this again.
        isLoadHeadData = false;
        return true;
	}

	

	/**
	 * Row maps shared by the adapter, the page calculation in onLoadMore and onItemClick.
	 */
	ArrayList<Map<String, Object>> news = new ArrayList<Map<String, Object>>();

	@Override
	public boolean isFlingHandled(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// Counts a fling as handled only when it moves more vertically than horizontally: dx 30
		// with dy 80 gives true.
		boolean ret =  (Math.abs(e2.getRawY() - e1.getRawY()) > Math.abs(e2
				.getRawX() - e1.getRawX()));
		return ret;
	}

	@Override
	public void onRefresh() {
		// Set before the request so the result replaces the rows instead of appending to them.
		isLoadHeadData = true;
		onLoadMore();
	}

	@Override
	public void onLoadMore() {
		// The progress dialog appears only while the list is empty; handleUserPhotoGotResult
		// closes it.
		if(news.size() == 0){
			showDownloadingProcessDialog();
		}
		// Page numbers start at 1 and assume pages of 10, matching setSize(10) in loadComments. A
		// refresh asks for page 1; otherwise 20 loaded rows give (20 + 9)/10 + 1 = page 3, and 25
		// give page 4: the partly filled page 3 is not asked for again.
		loadComments(isLoadHeadData?1:(news.size() + 9)/10 + 1);
	}

	@Override
	protected View getMainView() {

		return mListView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the list header, so row n maps to news.get(n - 1).
		if(position >= 1 && isListClickOK()){
			if(!preOpenDetailPage()){
				JSONObject o = null;

				o = (JSONObject) news.get(position - 1).get("OBJ");
				if (o != null) {
					try {
						int i = o.getInt("Id");
						ArrayList<Integer> ids = new ArrayList<Integer>();
						
						// Passes the Ids of all loaded rows in list order, along with the tapped
						// Id.
						for(int j = 0; j < news.size(); j ++)
						{
							ids.add(((JSONObject)news.get(j).get("OBJ")).getInt("Id"));
						}

						// 定义intent类并添加数据
						Intent intent = new Intent(getContext(),
								NewsDetailActivity.class);
						intent.putExtra("id", i);
						intent.putExtra("ids", ids);
						intent.putExtra("name", fragmentName);

						// 利用intent启动新的activity
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	

}
