/*
 * Runs the home news list. A refresh fetches interest items, then headlines, then the first page
 * of today's news. Each step runs a query on its own thread and sends the result to onMessage as a
 * handler message, and that method starts the next step. Interests and headlines get their images
 * under LIMG and are merged into at most five pager items, which form the list's head row; today's
 * items follow as plain rows. The fields headlines, interests, headlineObjects, news, currentIndex
 * and isLoadHeadData carry state between steps, so a refresh runs the chain before load-more adds
 * later pages.
 */
package com.company.traveldaily.fragment.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.news.InterestDetailActivity;
import com.company.traveldaily.activity.news.NewsDetailActivity;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.base.staticQuery;
import com.company.traveldaily.query.interest.InterestListQuery;
import com.company.traveldaily.query.news.NewsListQuery;
import com.company.traveldaily.query.news.NewsListTopQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.ImageUtils;
import com.company.traveldaily.utils.Utilities;
import com.company.traveldaily.view.main.TravelDailyViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends baseFragment implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener, TravelDailyViewPager.OnPagerClickCallback {
	/**
	 * Values stored under ITEMTYPE in each pager object; onPagerClick reads them to choose the
	 * interest or news detail page.
	 */
	static final int HEADITEM_TYPE_NEWS = 0;
	static final int HEADITEM_TYPE_INTEREST = 1;

	/**
	 * Message ids go in arg1. Query results also put 1 or 0 for success in arg2 and the query
	 * itself in obj; the image steps send only the id.
	 */
	static final int MSGID_HEADLINE_GOT = 1;
	static final int MSGID_HEADLINEIMG_GOT = 2;
	static final int MSGID_TODAY_GOT = 3;
	static final int MSGID_INTEREST_GOT = 4;
	static final int MSGID_INTERESTIMG_GOT = 5;

	private XListView mListView;

	private Bitmap defaultHeadlineImage = null;
	/**
	 * Rows bound by the adapter: keys TITLE, CONTENT and TIME fill the three text views, OBJ holds
	 * the source JSON, and ISHEAD is "1" only for the head row holding the pager objects.
	 */
	ArrayList<Map<String, Object>> news = new ArrayList<Map<String, Object>>();
	private JSONArray headlines = null;
	private JSONArray interests = null;

	/**
	 * Merged pager items built by handleHeadlineImgResult and handed to the adapter only when a
	 * head load rebuilds the list.
	 */
	private JSONArray headlineObjects = null;

	HomeListAdapter adapter = null;

	/**
	 * Number of today pages asked for since the last refresh; onRefresh sets it to 0 and
	 * loadMoreProcess raises it before each request.
	 */
	private int currentIndex = 0;

	public HomeFragment() {
		super(R.layout.fragment_main_style_home, "行程快报");
	}

	@Override
	protected void initView(View contentView) {
		super.initView(contentView);

		// The isInited guard wires the list, adapter and listeners once, however often initView
		// runs.
		if (isInited() == false) {
			mListView = (XListView) findViewById(R.id.xListView);
			mListView.setPullLoadEnable(false);

			adapter = new HomeListAdapter(getContext(), news,
					R.layout.list_item_fragment_home, new String[] { "TITLE",
							"CONTENT", "TIME" }, new int[] { R.id.textView1,
							R.id.textView2, R.id.textView3 });

			adapter.setPagerCallback(this);
			mListView.setAdapter(adapter);
			mListView.setXListViewListener(this);
			mListView.setOnItemClickListener(this);
			mListView.setDividerHeight(0);

			adjustNightMode(State.getInstance().getCommonSettingItemValue(
					"nightMode") == 1);

			// Both branches return false, so no touch event is consumed here and the list keeps
			// its own handling.
			mListView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						return false;
					} else {
						return false;
					}
				}
			});
			mListView.setClickable(false);
			mListView.setScrollContainer(false);
		}
	}

	@Override
	protected void initData(View contentView) {
		// Fallback bitmap stored under LIMG when an item has no image or its download fails.
		defaultHeadlineImage = ImageUtils.getImageFromResoure(getResources(),
				R.drawable.pager_default, 0, 0);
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
		// Only the first start triggers a load; later starts keep the current rows.
		if (isInited() == false) {
			onRefresh();
		}
	}

	private void loadInterest() {
		if (news == null && news.size() == 0) {
			showDownloadingProcessDialog();
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Asks for page 1 with two items of class Y2; the handler continues in
				// handleInterestResult.
				InterestListQuery query = new InterestListQuery();
				query.setIndex(1);
				query.setSize(2);
				query.setClassname("Y2");
				boolean ret = query.doGet();
				Message msg = new Message();
				msg.arg1 = MSGID_INTEREST_GOT;
				msg.arg2 = ret == false ? 0 : 1;
				msg.obj = query;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	private void loadInterestsImages() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				int sucCount = 0;
				// Runs off the main thread and writes LIMG into the JSONObjects shared through
				// interests; the finished message is sent even when some items threw.
				for (int i = 0; i < interests.length(); i++) {
					try {
						JSONObject o = interests.getJSONObject(i);
						if (o.has("ImageFile")) {
							String url = o.getString("ImageFile");
							staticQuery query = new staticQuery(true,
									isShowLocalImageOnly());
							query.setUrl(url);
							if (query.doGet() == true
									&& query.getErrCode() == errCode.S_OK) {
								o.put("LIMG", ImageUtils.getImage(
										query.getFullCachedPath(), 0, 0));
							} else {
								o.put("LIMG", defaultHeadlineImage);
							}
						} else {
							o.put("LIMG", defaultHeadlineImage);
						}

						sucCount++;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				Message msg = new Message();
				msg.arg1 = MSGID_INTERESTIMG_GOT;
				handler.sendMessage(msg);
			}
		});

		thread.start();
	}

	private void loadHeadlines() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				NewsListTopQuery query = new NewsListTopQuery();

				// The headline count leaves room in the five pager slots. With two interests it
				// asks for 3; with interests still null, as when the interest step was skipped, it
				// asks for 1; five or more interests also give 1.
				int size = 1;
				if (interests != null) {
					size = 5 - interests.length();
				}
				if (size <= 0) {
					size = 1;
				}
				query.setIndex(1);
				query.setSize(size);
				query.setType("headline");
				boolean ret = query.doGet();
				Message msg = new Message();
				msg.arg1 = MSGID_HEADLINE_GOT;
				msg.arg2 = ret == false ? 0 : 1;
				msg.obj = query;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	private void loadHeadlineImages() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				int sucCount = 0;
				int imgH = 0;
				for (int i = 0; i < headlines.length(); i++) {
					try {
						JSONObject o = headlines.getJSONObject(i);
						// A headline without TitleImage throws here, so that item gets no LIMG and
						// the loop goes on to the next.
						String url = o.getString("TitleImage");
						staticQuery query = new staticQuery(true,
								isShowLocalImageOnly());
						query.setUrl(url);
						if (query.doGet() == true && query.getErrCode() == errCode.S_OK) {
							o.put("LIMG", ImageUtils.getImage(query
									.getFullCachedPath(), 0, imgH));
						} else {
							o.put("LIMG", defaultHeadlineImage);
						}
						sucCount++;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The message is sent even when the server lists no headline, so the chain goes on
				// to the today list.
				Message msg = new Message();
				msg.arg1 = MSGID_HEADLINEIMG_GOT;
				handler.sendMessage(msg);
			}
		});

		thread.start();
	}

	protected void loadToday(final int pgIdx) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				NewsListQuery query = new NewsListQuery();
				// The first page of 20 spans pages 1 and 2 of 10, so the next page asked is 3.
				query.setIndex(pgIdx == 1 ? 1 : pgIdx + 1);

				// Ids of the current headlines are joined as "a,b,c" and sent as the mask id, so
				// the today list can leave out items already in the pager.
				String maskIdString = "";
				if (headlines != null) {
					for (int i = 0; i < headlines.length(); i++) {
						try {
							JSONObject jo = headlines
									.getJSONObject(i);
							maskIdString += String.format("%s,",
									jo.getString("Id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Drops the trailing comma; with no headlines no mask id is set at all.
				if (maskIdString.length() > 0) {
					maskIdString = maskIdString.substring(0,
							maskIdString.length() - 1);
					query.setMaskid(maskIdString);
				}
				// Example: after a refresh, loadToday(1) asks index 1 with 20 items; the next
				// load-more gives loadToday(2), index 3, size 10; then loadToday(3), index 4.
				if (pgIdx == 1) {
					query.setSize(20);
				} else {
					query.setSize(10);
				}
				query.setType("today");
				boolean ret = query.doGet();
				Message msg = new Message();
				msg.arg1 = MSGID_TODAY_GOT;
				msg.arg2 = ret == false ? 0 : 1;
				msg.obj = query;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	@Override
	protected void onMessage(Message msg) {
		int msgid = msg.arg1;
		switch (msgid) {
		case MSGID_HEADLINE_GOT:
			if (handleHeadlineResult(msg) == false) {
				onNetworkError();
			}
			break;
		case MSGID_HEADLINEIMG_GOT:
			if (handleHeadlineImgResult(msg) == false) {
				onNetworkError();
			}
			break;
		case MSGID_TODAY_GOT:
			if (handleTodayResult(msg) == false) {
				// The page that failed is asked for again by the next load.
				currentIndex--;
				// Only a failed first load or refresh shows the error (isLoadHeadData is still
				// set then); a failed load-more only stops the footer.
				if (isLoadHeadData) {
					onNetworkError();
				}
			}
			break;

		case MSGID_INTEREST_GOT:
			if (handleInterestResult(msg) == false) {
				onNetworkError();
			}
			break;

		case MSGID_INTERESTIMG_GOT:
			if (handleInterestImgResult(msg) == false) {
				onNetworkError();
			}
			break;

		default:
			break;
		}
	}

	private boolean handleInterestResult(Message msg) {
		boolean ret = msg.arg2 == 1 ? true : false;
		// Without a network the interest step is skipped and interests stays null.
		if (hasNetwork() != true) {
			// 兴趣拿不到就拿头条
			loadHeadlines();
			return true;
		}

		InterestListQuery query = (InterestListQuery) msg.obj;
		if (ret == false || query.getErrCode() != errCode.S_OK) {
			return false;
		}

		JSONObject obj = query.getResultObj();
		if (obj == null) {
			return false;
		}

		try {
			// A response without Items yields an empty array, so the chain still goes on to the
			// images and headlines.
			interests = obj.getJSONArray("Items");
		} catch (JSONException e) {
			e.printStackTrace();
			interests = new JSONArray();
		}

		loadInterestsImages();

		return true;
	}

	private boolean handleInterestImgResult(Message msg) {
		// Runs on the handler after every interest image is set, so loadHeadlines sees the final
		// interests length.
		loadHeadlines();

		return true;
	}

	private boolean handleHeadlineResult(Message msg) {
		boolean ret = msg.arg2 == 1 ? true : false;
		NewsListTopQuery query = (NewsListTopQuery) msg.obj;

		if (ret == false || query.getErrCode() != errCode.S_OK) {
			return false;
		}

		JSONObject obj = query.getResultObj();
		if (obj == null) {
			return false;
		}

		try {
			// Unlike interests, a headline response without Items fails the refresh and shows the
			// network error.
			headlines = obj.getJSONArray("Items");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;

		}

		loadHeadlineImages();

		return true;
	}

	private boolean handleHeadlineImgResult(Message msg) {
		int interestCount = 0;
		if (interests != null) {
			interestCount = interests.length();
		}

		// Example: two interests and three headlines give headlines 0 to 2 as news, then both
		// interests, five items. With one headline and two interests there are only three.
		headlineObjects = new JSONArray();

		int i = 0;
		for (i = 0; i < 5 - interestCount && i < headlines.length(); i++) {
			try {
				JSONObject o = headlines.getJSONObject(i);
				if (o != null) {
					o.put("ITEMTYPE", HEADITEM_TYPE_NEWS);
					headlineObjects.put(o);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		int j = 0;
		int dstCount = 0;
		if (interests != null) {
			dstCount = interests.length();
		}
		for (i = headlineObjects.length(), j = 0; i < 5 && j < dstCount; i++, j++) {
			try {
				JSONObject o = interests.getJSONObject(j);
				if (o != null) {
					o.put("ITEMTYPE", HEADITEM_TYPE_INTEREST);
					headlineObjects.put(o);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Ends the head chain by asking for today page 1; currentIndex is 0 here after onRefresh.
		loadMoreProcess();

		return true;
	}

	private boolean handleTodayResult(Message msg) {
		// The head row is rebuilt before the result is checked, so even a failed head load leaves
		// row 0 with the new pager objects. The flag stays set on failure, so the next load
		// rebuilds it again.
		if (isLoadHeadData) {
			clearData();

			// 添加pager
			adapter.setHeadlineObjects(headlineObjects);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("ISHEAD", "1");
			map.put("TITLE", "");
			map.put("CONTENT", "");
			map.put("TIME", "");
			map.put("OBJ", headlineObjects);
			news.add(map);
		}

		// Header and footer stop before the result check, so they also stop when the load fails.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setPullLoadEnable(true);

		// 添加其它内容
		boolean ret = msg.arg2 == 1 ? true : false;
		NewsListQuery query = (NewsListQuery) msg.obj;

		if (ret == false || query.getErrCode() != errCode.S_OK) {
			return false;
		}

		JSONObject obj = query.getResultObj();
		if (obj == null) {
			return false;
		}

		try {
			JSONArray items = obj.getJSONArray("Items");
			if (items == null) {
				return false;
			}

			for (int i = 0; i < items.length(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				JSONObject item = items.getJSONObject(i);
				map.put("ISHEAD", "0");
				// A missing Title, Summary or PublishTime throws and ends the loop; rows added
				// before it stay and the load still counts as done.
				map.put("TITLE", item.getString("Title"));
				map.put("CONTENT", item.getString("Summary"));
				map.put("TIME",
						Utilities
								.FormatTime2(item.getString("PublishTime")));

				map.put("OBJ", item);

				news.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		mListView.setRefreshTime(str);
		adapter.notifyDataSetChanged();

		onLoadOK();
		// Cleared only on success, which marks later today results as pages to append.
		isLoadHeadData = false;
		stopProcessDialog();

		return true;
	}

	@Override
	public boolean isFlingHandled(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		boolean ret = false;

		// Reports true when the fling starts inside the adapter's pager. Otherwise it reports true
		// when the motion is more vertical than horizontal, e.g. dx 30 and dy 80.
		if (adapter.pager != null) {
			ret = isPointInView(e1.getRawX(), e1.getRawY(), adapter.pager);
		}
		if (ret == false) {
			float absY = Math.abs(e2.getRawY() - e1.getRawY());
			float absX = Math.abs(e2.getRawX() - e1.getRawX());
			ret = absY > absX;
		}

		return ret;
	}

	public void clearData() {
		news.clear();
		adapter.setHeadlineObjects(null);
	}

	@Override
	public void onRefresh() {
		headlineObjects = null;
		headlines = null;
		interests = null;

		isLoadHeadData = true;
		// With rows already shown and no network, the refresh stops at once and keeps the old
		// rows.
		if (news.size() == 0) {
			showDownloadingProcessDialog();
		} else {
			if (hasNetwork() == false) {
				mListView.stopLoadMore();
				mListView.stopRefresh();
				return;
			}
		}

		currentIndex = 0;
		loadInterest();
	}

	@Override
	public void onLoadMore() {
		loadMoreProcess();
	}

	public void loadMoreProcess() {
		currentIndex++;
		loadToday(currentIndex);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row positions start one above news indexes, so position - 1 gives the row; the head row
		// itself opens nothing here.
		if (position >= 1) {
			if (!isListClickOK() || preOpenDetailPage()) {
				return;
			}

			@SuppressWarnings("unchecked")
			Map<String, Object> map = news.get(position - 1);

			String isHead = (String) map.get("ISHEAD");
			if (isHead.equals("1")) {
				return;
			}

			JSONObject o = (JSONObject) map.get("OBJ");
			if (o == null) {
				return;
			}

			try {
				ArrayList<Integer> ids = new ArrayList<Integer>();
				// The id list starts at news index 1, skipping the head row, whose OBJ is the
				// pager array; it lists every today item in list order for the detail page.
				for (int i = 1; i < news.size(); i++) {
					JSONObject oo = (JSONObject) news.get(i).get("OBJ");
					ids.add(oo.getInt("Id"));
				}

				int i = o.getInt("Id");
				Intent intent = new Intent(getContext(),
						NewsDetailActivity.class);
				intent.putExtra("id", i);
				intent.putExtra("ids", ids);
				intent.putExtra("name", fragmentName);
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void childSetNightMode(boolean nightMode) {
		super.childSetNightMode(nightMode);
		// The list view exists only after initView, so the change is applied only once
		// initialized.
		if (isInited()) {
			adjustNightMode(nightMode);
		}
	}

	protected void adjustNightMode(boolean nightMode) {
		mListView.setNightMode(nightMode);
	}

	@Override
	public void onPagerClick(TravelDailyViewPager pager, int pos) {

		if (preOpenDetailPage()) {
			return;
		}

		JSONObject o = null;

		try {
			// pos indexes the adapter's headline objects, the ones the pager shows; a refresh
			// replaces them only when it rebuilds the list.
			o = adapter.getHeadlineObjects().getJSONObject(pos);
			if (o == null) {
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		int i = 0;
		try {
			// Objects without ITEMTYPE open nothing; any value other than interest opens as news.
			i = o.getInt("ITEMTYPE");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		if (i == HEADITEM_TYPE_INTEREST) {
			openInterest(o);
		} else {
			openNews(o);
		}
	}

	public void openNews(JSONObject o) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		int id = 0;
		try {
			id = o.getInt("Id");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// The detail page gets the ids of the pager's news items in pager order; interest items
		// are left out.
		for (int i = 0; i < adapter.getHeadlineObjects().length(); i++) {
			try {
				JSONObject obj = adapter.getHeadlineObjects().getJSONObject(i);
				if (obj.getInt("ITEMTYPE") != HEADITEM_TYPE_INTEREST) {
					ids.add(obj.getInt("Id"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Intent intent = new Intent(getContext(), NewsDetailActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("ids", ids);
		intent.putExtra("name", fragmentName);
		startActivity(intent);
	}

	public void openInterest(JSONObject o) {
		try {
			int id = o.getInt("Id");
			Intent intent = new Intent(getContext(),
					InterestDetailActivity.class);
			// Only the id is passed; interests get no neighbour list.
			intent.putExtra("id", id);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected View getMainView() {
		// The pull-to-refresh list is the fragment's main view; it is null until initView has run.
		return mListView;
	}

}
