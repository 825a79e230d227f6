/*
 * Shows the user's saved news as a paged list, with an edit mode for marking rows and deleting
 * them. Pages are fetched on worker threads. A logged-in user's pages come from the server;
 * otherwise they are built from locally stored favorites. Each result is posted as a Message that
 * onMessage handles, and all list and view updates happen there. Rows live in the news list of
 * maps shared with the adapter; a row's CHECK value is one of two Bitmap instances, compared by
 * reference to tell checked from unchecked.
 */
package com.company.traveldaily.activity.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.news.NewsDetailActivity;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.user.UserFavoriteDeleteQuery;
import com.company.traveldaily.query.user.UserFavoriteListQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.Configuration;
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

public class UserCollectionActivity extends UserBaseActivity 
								   implements XListView.IXListViewListener,AdapterView.OnItemClickListener,View.OnClickListener {

	/**
	 * Message ids that tell onMessage which worker posted the result.
	 */
	final static int MSGID_NEWS_GOT = 1;
	final static int MSGID_FAVIDS_DELETED = 2;
	
	/**
	 * Row data shared with the adapter by reference, keyed ID, TITLE, CONTENT, TIME, CHECK and
	 * OBJ; a change shows only after notifyDataSetChanged or invalidateViews.
	 */
	private ArrayList<Map<String,Object>> news = new ArrayList<Map<String,Object>>(); 
	private XListView mListView;
	private UserCollectionAdapter adapter = null;
	
	/**
	 * The only two Bitmap instances used as CHECK values; rows are tested with == against these,
	 * so a row counts as checked only when it holds this exact object.
	 */
	private Bitmap checked = null;
	private Bitmap unchecked = null;
	
	private LinearLayout bottomBar = null;
	/**
	 * Its tag is "1" when every row is checked and "0" otherwise; checkAllSelected keeps it in
	 * step and onSelectAllClicked reads it.
	 */
	private ImageView checkAll = null;
	private TextView checkView = null;
	private TextView emptyTextView = null;
	private Button delete = null;
	
	/**
	 * Anonymous favorite ids, read lazily on a worker thread and reset to null after an anonymous
	 * delete.
	 */
	public JSONArray cachedItems = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView and set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
		setContentView(R.layout.layout_user_collection);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_user);
		initViews();
		installListener();
		
		// Puts the list in load-more state at creation; nothing else in onCreate requests a page.
		mListView.startLoadMore();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		resetNightMode();
	}
	
	private void initViews() {
		setCustomTitle("收藏");
		showRightButton("编辑");
		
		bottomBar = (LinearLayout)findViewById(R.id.bottom_all_bar);
		bottomBar.setVisibility(View.GONE);
		checkAll = (ImageView)bottomBar.findViewById(R.id.imageView1);
		// Starts at "0" to match the all-unchecked empty list.
		checkAll.setTag("0");
		checkView = (TextView)bottomBar.findViewById(R.id.textView1);
		delete = (Button)bottomBar.findViewById(R.id.button1);
		
		mListView = (XListView)findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		
		adapter = 
				new UserCollectionAdapter(
					this,
					news,
					R.layout.list_item_user_collection,
					new String[]{"TITLE","CONTENT","TIME","CHECK"},
					new int[]{R.id.textView1,R.id.textView2,R.id.textView3,R.id.imageView2}
				);  
		mListView.setAdapter(adapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setDividerHeight(0);
		
		checked = ImageUtils.getImageFromResoure(getResources(), R.drawable.checkbox_checked,0,0);
		unchecked = ImageUtils.getImageFromResoure(getResources(), R.drawable.checkbox_uncheck,0,0);
		
		emptyTextView = (TextView)findViewById(R.id.emptyTextView);
		emptyTextView.setVisibility(View.GONE);
	}

	private void installListener() {
		installCustomerTitleBack();
		bottomBar.setClickable(true);
		bottomBar.setOnClickListener(this);
		checkAll.setClickable(true);
		checkAll.setOnClickListener(this);
		checkView.setClickable(true);
		checkView.setOnClickListener(this);
		delete.setOnClickListener(this);
	}
	
	/**
	 * Builds a query for one page of ten on a new thread and ends by posting MSGID_NEWS_GOT with
	 * arg1 1 or 0 and the query as obj. The anonymous path fills the query's result itself, so
	 * handleNewsResult parses both paths the same way.
	 */
	protected void loadNews(int pageIndex) {
		final int pgIdx = pageIndex;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				int size = 10;
				
				boolean ret = false;
				UserFavoriteListQuery query = new UserFavoriteListQuery();
				query.setIndex(pgIdx);
				query.setSize(size);
				
				// The do/while(false) lets each branch break straight to posting the message.
				do {
					if(State.getInstance().isLogin()) {
						query.setUserid(State.getInstance().getUser().getId());
						ret = query.doGet();
						break;
					}
					
					//匿名用户的收藏数据加载
					if(cachedItems == null) {
						cachedItems = Configuration.readAnonymousFavoritesData();
					}
					
					JSONObject resultObject = new JSONObject();
					try {
						resultObject.put("Code", errCode.S_OK);
						resultObject.put("Message", "OK");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// With pgIdx 2 and size 10 the page starts at index 10, so 10 or fewer cached
					// ids yield an OK result with Count 0.
					if(cachedItems.length() <= (pgIdx - 1) * size) {
						try {
							resultObject.put("Count", 0);
							resultObject.put("Items", null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						query.setErrCode(errCode.S_OK);
						query.setResultObj(resultObject);
						ret = true;
						break;
					}
					
					// Walks cached ids from startIdx to the end of the array, skipping ids whose
					// detail is null; Count is i - startIdx, so skipped ids are still counted.
					int startIdx = (pgIdx - 1) * size;
					int i = startIdx;
					JSONArray items = new JSONArray();
					for(; i < cachedItems.length(); i++) {
						int id = 0;
						try {
							// On a JSONException id stays 0 and its detail is still looked up.
							id = cachedItems.getInt(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						JSONObject item = Configuration.readAnonymousFavoriteItemDetail(id);
						if(item != null) {
							items.put(item);
						}
					}
					
					try {
						resultObject.put("Count", i - startIdx);
						resultObject.put("Items", items);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					query.setErrCode(errCode.S_OK);
					query.setResultObj(resultObject);
					ret = true;
				} while (false);

				// The result goes to the handler so that views are never touched from this worker
				// thread.
				Message msg = new Message();
				msg.what = MSGID_NEWS_GOT;
				msg.arg1 = ret ? 1 : 0;
				msg.obj = query;
				handler.sendMessage(msg);
			}

		});

		thread.start();
	}

	@Override
	protected void onMessage(Message msg) {
		switch (msg.what) {
		case MSGID_NEWS_GOT:
			// The empty-text view replaces the list whenever handleNewsResult returns false.
			if (!handleNewsResult(msg)) {
				emptyTextView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			} else {
				emptyTextView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
			break;
		case MSGID_FAVIDS_DELETED:
			handleFavItemsDeleted(msg);
			break;
		default:
			break;
		}
	}

	/**
	 * Stops both list spinners first, so they end even on failure, then appends the page's items
	 * as new rows. It returns false for a failed query or a missing result.
	 */
	private boolean handleNewsResult(Message msg) {
		mListView.stopRefresh();
		mListView.stopLoadMore();

		UserFavoriteListQuery query = (UserFavoriteListQuery) msg.obj;
		// For these no-content codes the list stays visible only if rows were already loaded, so
		// an empty later page keeps earlier rows on screen.
		if ((query.getErrCode() == errCode.E_NEWS_NO_CONTENT)
				|| (query.getErrCode() == 10134)
				|| (query.getErrCode() == errCode.E_FAVORITE_EMPTY)) {

			return news.size() > 0;
		}

		boolean ret = msg.arg1 == 1;
		if (!ret) {
			return false;
		}

		if (query.getErrCode() != errCode.S_OK) {
			return false;
		}

		JSONObject obj = query.getResultObj();
		if (obj == null) {
			return false;
		}

		// A JSONException partway through keeps the rows added so far and still reaches return
		// true.
		try {
			JSONArray items = obj.getJSONArray("Items");

			if (items == null) {
				return false;
			}

			for (int i = 0; i < items.length(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				JSONObject item = items.getJSONObject(i);
				map.put("ID", String.valueOf(item.getInt("Id")));
				// Takes the title from "Title" or else "Titile", falling back to an empty string
				// so every row has a TITLE.
				if(item.has("Title")) {
					map.put("TITLE", item.getString("Title"));
				} else if(item.has("Titile")) {
					map.put("TITLE", item.getString("Titile"));
				} else {
					map.put("TITLE", "");
				}
				
				map.put("CONTENT", item.getString("Summary"));
				map.put("TIME",
						Utilities.FormatTime(item.getString("CreateTime")));
				// New rows start unchecked; OBJ keeps the raw item for onItemClick.
				map.put("CHECK", unchecked);
				map.put("OBJ", item);
				news.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();

		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy年MM月dd日 HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		mListView.setRefreshTime(str);

		if (news.size() == 0) {
			mListView.setHintViewText("没有收藏");
		} else {
			mListView.setHintViewText("加载更多");
		}

		return true;
	}
	
	/**
	 * Runs after the delete worker reports back; on success it removes every checked row and
	 * leaves edit mode.
	 */
	protected void handleFavItemsDeleted(Message msg) {
		stopProcessDialog();
		
		boolean ret = msg.arg1 == 1;
		UserFavoriteDeleteQuery query = (UserFavoriteDeleteQuery)msg.obj;
		if(ret) {
			if(query.getErrCode() == errCode.S_OK) {
				// Iterates backwards so that removing row i does not shift rows not yet visited.
				for(int i = news.size() - 1; i >= 0; i--) {
					Map<String,Object> map = news.get(i);
					if(map.get("CHECK") == checked) {
						news.remove(i);
					}
				}
				
				adapter.notifyDataSetChanged();
				// Resets the select-all box, then toggles edit mode off. That toggle returns early
				// on an empty list, so the branch below hides the bar and restores the button text
				// itself.
				checkAllSelected();
				OnCustomTitleRightTextClicked();
				
				if(news.size() == 0) {
					mListView.setVisibility(View.GONE);
					emptyTextView.setVisibility(View.VISIBLE);
					adapter.setModify(false);
					bottomBar.setVisibility(View.GONE);
					showRightButton("编辑");
				} else {
					mListView.setVisibility(View.VISIBLE);
					emptyTextView.setVisibility(View.GONE);					
				}
			}
		}
	}
	
	@Override
	protected void OnCustomTitleRightTextClicked() {
		// Toggles edit mode; with no rows it does nothing, so edit mode can't be entered on an
		// empty list.
		if(news == null || news.size() == 0) return;
		if(adapter.isModify()) {
			adapter.setModify(false);
			bottomBar.setVisibility(View.GONE);
			showRightButton("编辑");
		} else {
			adapter.setModify(true);
			bottomBar.setVisibility(View.VISIBLE);
			showRightButton("取消");
			checkAllSelected();
		}
		// Redraws rows so the adapter's binder shows or hides checkboxes for the new mode.
		mListView.invalidateViews();
	}
	
	/**
	 * Sets the select-all box checked only when the list is non-empty and every row holds the
	 * checked bitmap.
	 */
	private void checkAllSelected() {
		boolean flag = true;
		for(int i = 0; i < news.size(); i++) {
			Map<String,Object> map = news.get(i);
			if(map.get("CHECK") != checked) {
				flag = false;
				break;
			}
		}
		if(flag && news.size() > 0) {
			checkAll.setImageBitmap(checked);
			checkAll.setTag("1");
		} else {
			checkAll.setImageBitmap(unchecked);
			checkAll.setTag("0");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Position 0 is skipped and rows are offset by one.
		if (position < 1)
			return;
		Map<String,Object> map = news.get(position - 1);
		if(adapter.isModify()) {
			if(map.get("CHECK") == unchecked) {
				map.put("CHECK", checked);
			} else {
				map.put("CHECK", unchecked);
			}
			checkAllSelected();
			mListView.invalidateViews();
		} else {
			// Outside edit mode the row opens the news detail using NewsId from the stored item; a
			// missing key only logs the exception.
			JSONObject object = (JSONObject)map.get("OBJ");
			try {
				int newsId = object.getInt("NewsId");
				Intent intent = new Intent(this, NewsDetailActivity.class);
				intent.putExtra("id", newsId);
				intent.putExtra("name", "示例新闻");
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void onSelectAllClicked() {
		// Tag "1" clears every row; otherwise all rows are checked, but only if any exist.
		if(((String)checkAll.getTag()).compareTo("1") == 0) {
			selectAll(false);
			checkAllSelected();
			mListView.invalidateViews();
		} else {
			if(news.size() > 0) {
				selectAll(true);
				checkAllSelected();
				mListView.invalidateViews();
			}
		}
		
	}
	
	private void selectAll(boolean mark) {
		for(int i = 0; i < news.size(); i++) {
			Map<String,Object> map = news.get(i);
			if(mark) {
				map.put("CHECK", checked);
			} else {
				map.put("CHECK", unchecked);
			}
		}
	}
	
	private void onDeleteClicked() {
		String deleteString = "";
		
		// Joins the IDs of checked rows with commas; rows 12 and 34 checked give "12,34".
		for(int i = 0; i < news.size(); i++) {
			Map<String,Object> map = news.get(i);
			if(map.get("CHECK") == checked) {
				if(deleteString.length() > 0) {
					deleteString += ",";
				}
				deleteString += map.get("ID");
			}
		}
		
		// With nothing checked, no dialog is shown and no request is made.
		if(deleteString.length() == 0) return;
		
		showProcessDialog("删除", "正在删除，请稍等...");
		final String favids = deleteString;
		
		Thread thread = new Thread(new Runnable() {

			 @Override
			 public void run() {
			  UserFavoriteDeleteQuery query = new UserFavoriteDeleteQuery();
			  query.setFavids(favids);
			  if(State.getInstance().isLogin()) {
				  query.setUserid(State.getInstance().getUser().getId());
			  }
			  // Starts true so the anonymous path, which deletes locally, always reports success.
			  boolean ret = true;
			  if(State.getInstance().isLogin()) {
				  ret = query.doPost();
			  } else {
				  Configuration.deleteAnonymousFavoriteItems(favids);
				  // The next page reads the list anew, without the deleted ids.
				  cachedItems = null;
				  //匿名用户的收藏 删除成功
				  query.setErrCode(errCode.S_OK);
			  }
			  

			  Message msg = new Message();
			  msg.what = MSGID_FAVIDS_DELETED;
			  msg.arg1 = ret ? 1 : 0;
			  msg.obj = query;
			  handler.sendMessage(msg);
			 }

			});
			thread.start();		
	}

	@Override
	public void onRefresh() {
		// Clears the rows and reloads, and onLoadMore then computes page 1 for the empty list.
		news.clear();
		adapter.notifyDataSetChanged();
		onLoadMore();
	}

	@Override
	public void onLoadMore() {
		// Derives the next page from the row count: 0 rows give 1, 10 rows give 2, and 15 rows
		// give 1 + 1 + 1 = 3.
		int pageIndex = news.size() / 10 + 1;
		if(news.size() % 10 > 0) pageIndex++;
		loadNews(pageIndex);
	}

	@Override
	public void onClick(View v) {
		// Clicks on the bar's own background are consumed and ignored.
		if(v == bottomBar) return;
		if(v == checkAll || v == checkView) {
			onSelectAllClicked();
		} else if(v == delete) {
			onDeleteClicked();
		}
	}

	@Override
	protected void childSetNightMode(boolean nightMode) {
		mListView.setNightMode(nightMode);
		// 10dp converted to pixels for the padding below.
		int px = Utilities.dip2px(this, 10);
		if(nightMode) {
			bottomBar.setBackgroundResource(R.drawable.shape_usercollection_bottom_back_nightmode);
			((TextView)bottomBar.findViewById(R.id.textView1)).setTextColor(Color.rgb(0xff, 0xff, 0xff));
			((Button)bottomBar.findViewById(R.id.button1)).setTextColor(Color.rgb(0xff, 0xff, 0xff));
		} else {
			bottomBar.setBackgroundResource(R.drawable.shape_usercollection_bottom_back);
			((TextView)bottomBar.findViewById(R.id.textView1)).setTextColor(Color.rgb(50, 50, 50));
			((Button)bottomBar.findViewById(R.id.button1)).setTextColor(Color.rgb(50, 50, 50));
		}
		// Padding is set again after the background change, because assigning a background
		// drawable can replace the view's padding.
		bottomBar.setPadding(px, px, px, px);
	}
}
