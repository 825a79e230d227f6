/*
 * Runs the user center screen, a pull-to-refresh list whose first row is the profile header and
 * whose later rows are the user's comments, fetched ten per page. The photo, logout and
 * comment-page work each run on a worker thread. Each thread posts a MSGID_* message to the shared
 * handler, and onMessage applies the result on the UI thread. All rows live in the comments list,
 * tagged by ISHEAD: "1" for the header at index 0, "0" for a comment and "2" for the empty-list
 * placeholder.
 */
package com.company.traveldaily.activity.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.news.NewsDetailActivity;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.base.staticQuery;
import com.company.traveldaily.query.comment.CommentGetQuery;
import com.company.traveldaily.query.user.UserCommentListQuery;
import com.company.traveldaily.query.user.UserLogoutQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.state.User;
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

public class UserCenterActivity extends UserBaseActivity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	private XListView mListView;
	private final int MSGID_PHOTO_GOT = 1;
	private final int MSGID_COMMENTS_GOT = 2;
	private final int MSGID_LOGOUT = 3;
	/**
	 * Backing data for the adapter. Index 0 is always the header row that loadProfile adds, so
	 * page arithmetic and click handling subtract one from positions.
	 */
	ArrayList<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
	private UserCenterListAdapter adapter = null;
	private User user = null;
	/**
	 * Request code used when the adapter's header photo opens the profile screen; its result is
	 * handled in onActivityResult.
	 */
	public static final int ACTIVITY_MSG_USERPROFILE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_user_center);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_user);
		// The cached user is read once here and used by the logout and photo threads.
		this.user = State.getInstance().getUser();
		initViews();
		installListener();
		loadProfile();
		mListView.startLoadMore();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTIVITY_MSG_USERPROFILE:
			// Returning from the profile screen redraws the rows, so the header picks up whatever
			// the State user now holds.
			this.mListView.invalidateViews();
			break;
		default:
			break;
		}
	}

	private void initViews() {
		setCustomTitle("个人中心");
		setTitleBarColor(Color.rgb(0, 0, 0));
		showRightButton("退出");
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		// The four keys fill the four text views of each comment row, in matching order.
		adapter = new UserCenterListAdapter(this, comments,
				R.layout.list_item_user_comment, new String[] { "USER", "TIME",
						"CONTENT", "TITLE" }, new int[] { R.id.textView5,
						R.id.textView3, R.id.textView2, R.id.textView1 });
		mListView.setAdapter(adapter);
		mListView.setDividerHeight(0);
	}

	private void installListener() {
		installCustomerTitleBack();
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void OnCustomTitleRightTextClicked() {
		super.showProcessDialog("退出", "退出中...");
		// Logout runs off the UI thread; the progress dialog shown above is closed by onUserLogout
		// once the message arrives.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final UserLogoutQuery query = new UserLogoutQuery();
				query.setId(user.getId());
				boolean ret = query.doGet();
				Message msg = new Message();
				msg.what = UserCenterActivity.this.MSGID_LOGOUT;
				// The success flag travels in arg1, but onUserLogout does not read it and logs out
				// locally in every case.
				msg.arg1 = ret ? 1 : 0;
				msg.obj = query;
				UserCenterActivity.this.handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	/**
	 * Puts the header row into the list, then starts fetching its photo. The header's text fields
	 * stay empty because the adapter fills it from the State user.
	 */
	protected void loadProfile() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ID", "0");
		map.put("USER", "");
		map.put("TIME", "");
		map.put("CONTENT", "");
		map.put("TITLE", "");
		map.put("ISHEAD", "1");
		map.put("OBJ", null);
		this.comments.add(map);
		loadPhoto();
	}

	protected void loadPhoto() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = null;
				// The network fetch is skipped when the user already holds a photo in memory, and
				// the code goes straight to the notify step.
				if (!user.hasMemPhoto()) {
					int w = 0, bwidth = 0;

					final staticQuery query = new staticQuery(true,
							isShowLocalImageOnly());
					query.setUrl(user.getPhoto());
					boolean ret = query.doGet();
					if (!ret || query.getErrCode() != errCode.S_OK) {
						// fall back to the default user picture
						Log.d("dd", "dd");
						// Border width is a twentieth of the photo width: a width of 180 gives 9,
						// and any width under 20 still gets 1.
						w = Configuration.getUserPhotoWidth();
						if (w <= 0) {
							w = 180;
						}
						bwidth = w / 20;
						if (bwidth <= 0) {
							bwidth = 1;
						}
						// Fallback avatar: the bundled default picture at 120x120, made round and
						// stored as the person-center bitmap, separate from the real photo.
						bmp = ImageUtils.getImageFromResoure(getResources(),
								R.drawable.ic_default_user, 120, 120);
						if (bmp == null) {
							return;
						}
						bmp = ImageUtils.toCircleBitmap2(bmp, true, Configuration.getUserPhotoBorderColor(), bwidth);
						user.setPersonCenterPhotoBmp(bmp);
						if (user.hasPersonCenterPhoto()) {
							final Message msg = new Message();
							msg.what = UserCenterActivity.this.MSGID_PHOTO_GOT;
							UserCenterActivity.this.handler.sendMessage(msg);
						}
						return;
					} else {
						String srcPath = query.getFullCachedPath();
						w = Configuration.getUserPhotoWidth();
						if (w <= 0) {
							w = 180;
						}
						bwidth = w / 20;
						if (bwidth <= 0) {
							bwidth = 1;
						}
						// The downloaded file is read from the query's cache path at width w.
						bmp = ImageUtils.getImage(srcPath, w, 0);
						if (bmp == null) {
							return;
						}
						bmp = ImageUtils.toCircleBitmap(bmp, true, Configuration.getUserPhotoBorderColor(), bwidth);
						// Storing the bitmap is what makes hasMemPhoto true below, which lets the
						// header be redrawn.
						user.setPhotoBmp(bmp);
					}
				}
				// Reached both after a successful download and when a photo was already in memory;
				// in both cases the handler is told to redraw the list.
				if (user.hasMemPhoto()) {
					final Message msg = new Message();
					msg.what = UserCenterActivity.this.MSGID_PHOTO_GOT;
					UserCenterActivity.this.handler.sendMessage(msg);
				}
			}
		});
		thread.start();
	}

	@Override
	protected void onMessage(Message msg) {
		switch (msg.what) {
		case MSGID_PHOTO_GOT:
			onUserPhotoLoaded(msg);
			break;
		case MSGID_LOGOUT:
			onUserLogout(msg);
			break;
		case MSGID_COMMENTS_GOT:
			onCommentsGot(msg);
			// The progress dialog opened by onLoadMore closes only after the page result has been
			// applied.
			this.stopProcessDialog();
			break;
		default:
			break;
		}
	}

	public void onUserPhotoLoaded(Message msg) {
		this.mListView.invalidateViews();
	}

	public void onUserLogout(Message msg) {
		stopProcessDialog();
		// Clears the shared login state before closing the screen.
		State.getInstance().onUserLogout();
		this.finish();
	}

	/**
	 * Applies one page of comments on the UI thread. A failed request, a non-S_OK code or an empty
	 * Items array adds the placeholder row, which addEmptyCell only does when the header is the
	 * only row. Otherwise each item becomes a row.
	 */
	private void onCommentsGot(Message msg) {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		boolean ret = false;
		if (msg.arg1 == 1) {
			ret = true;
		}
		UserCommentListQuery query = (UserCommentListQuery) msg.obj;
		if (!ret) {
			addEmptyCell();
		} else {
			if (query.getErrCode() != errCode.S_OK) {
				addEmptyCell();
			} else {
				JSONObject obj = query.getResultObj();
				if (obj != null) {
					try {
						JSONArray items = obj.getJSONArray("Items");
						if (items == null || items.length() == 0) {
							addEmptyCell();
						}
						for (int i = 0; items != null && i < items.length(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							JSONObject item = items.getJSONObject(i);
							map.put("ID", String.valueOf(item.getInt("NewsId")));
							String userInfo = "";
							if (item.has("UserName")) {
								// The USER text is the author name and a space, then either "回复了 "
								// plus the name of the replied-to author, or "评论了". The RESPONDOBJ
								// entry is there only if loadOneRespondInfo found the comment
								// being replied to.
								userInfo += item.getString("UserName") + " ";
							} else {
								userInfo += " ";
							}
							if (item.has("RESPONDOBJ")) {
								userInfo += "回复了 ";
								JSONObject respondObj = item.getJSONObject("RESPONDOBJ");
								if (respondObj.has("UserName")) {
									userInfo += respondObj.getString("UserName");
								} else {
									userInfo += "";
								}
							} else {
								userInfo += "评论了";
							}
							map.put("USER", userInfo);
							if (item.has("PostTime")) {
								map.put("TIME", Utilities.FormatTime(item
										.getString("PostTime")));
							} else {
								map.put("TIME", "");
							}
							if (item.has("Content")) {
								map.put("CONTENT", item.getString("Content"));
							} else {
								map.put("CONTENT", "");
							}
							if (item.has("NewsTitle")) {
								map.put("TITLE", item.getString("NewsTitle"));
							} else {
								map.put("TITLE", "");
							}
							map.put("ISHEAD", "0");
							// The raw JSON item is kept so that onItemClick can read its NewsId
							// later.
							map.put("OBJ", item);
							comments.add(map);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Also reached after a JSONException, so a partly parsed page still resets
					// load state and the refresh time. A placeholder just added for an empty page
					// stays, with pull-load off.
					if (!"2".equals(comments.get(comments.size() - 1).get("ISHEAD"))) {
						mListView.setPullLoadEnable(true);
						removeEmptyCell();
					}
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy年MM月dd日 HH:mm:ss");
					Date curDate = new Date(System.currentTimeMillis());
					String str = formatter.format(curDate);
					mListView.setRefreshTime(str);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List position sits one ahead of the comments index, so position 1 is the header row
		// (comments index 0) and comment rows start at position 2.
		if (position >= 2) {
			JSONObject o = (JSONObject) this.comments.get(position - 1).get(
					"OBJ");
			if (o != null) {
				try {
					ArrayList<Integer> ids = new ArrayList<Integer>();
					int clickedNewsId;
					// Collects the NewsId of each row after the header, in list order and without
					// duplicates. For example, rows with news 7, 7 and 3 give [7, 3], and this
					// list is passed along with the clicked id to the detail screen.
					for (int j = 1; j < this.comments.size(); j++) {
						int newId = ((JSONObject) this.comments.get(j)
								.get("OBJ")).getInt("NewsId");
						if (ids.indexOf(newId) < 0) {
							ids.add(newId);
						}
					}
					clickedNewsId = o.getInt("NewsId");
					Intent intent = new Intent(this, NewsDetailActivity.class);
					intent.putExtra("id", clickedNewsId);
					intent.putExtra("ids", ids);
					this.startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Resets the list to the header alone, so the onLoadMore call that follows computes page 1.
	 */
	@Override
	public void onRefresh() {
		this.comments.clear();
		loadProfile();
		adapter.notifyDataSetChanged();
		this.onLoadMore();
	}

	@Override
	public void onLoadMore() {
		super.showProcessDialog("", "正在加载...");
		// the first entry is the profile header, pages hold 10 comments
		int commentsLoaded = this.comments.size() - 1;
		int pageIndex = commentsLoaded / 10 + 1;
		if (commentsLoaded % 10 > 0) {
			pageIndex++;
			removeEmptyCell();
		}
		loadComments(pageIndex);
	}

	/**
	 * The worker thread loads a page of ten comments for the logged-in user. Before posting
	 * MSGID_COMMENTS_GOT, it adds the replied-to comment to each item, so the UI thread receives
	 * items that are already complete.
	 */
	protected void loadComments(int pageIndex) {
		final int pgIdx = pageIndex;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				UserCommentListQuery query = new UserCommentListQuery();
				query.setIndex(pgIdx);
				query.setSize(10);
				query.setUserid(State.getInstance().getUser().getId());
				boolean ret = query.doGet();
				if (ret) {
					if (query.getErrCode() == errCode.S_OK) {
						// Reply lookups happen only for a successful S_OK page. The query is
						// posted either way, and onCommentsGot checks arg1 and the error code
						// again.
						loadRespondInfo(query.getResultObj());
					}
				}
				Message msg = new Message();
				msg.what = MSGID_COMMENTS_GOT;
				msg.arg1 = ret ? 1 : 0;
				msg.obj = query;
				UserCenterActivity.this.handler.sendMessage(msg);
			}

			private void loadRespondInfo(JSONObject result) {
				try {
					JSONArray items = result.getJSONArray("Items");
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						loadOneRespondInfo(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			private void loadOneRespondInfo(JSONObject item){
				try {
					int respid = item
							.getInt("RespondId");
					// A RespondId of 0 marks a plain comment; any other value is fetched, and the
					// first result is stored under RESPONDOBJ in the same JSON item.
					if (respid != 0) {
						CommentGetQuery query = new CommentGetQuery();
						query.setId(respid);
						boolean ret = query.doGet();
						if (ret) {
							JSONArray items = query
									.getResultObj()
									.getJSONArray("Items");
							if (items != null
									&& items.length() > 0) {
								item.put(
										"RESPONDOBJ",
										items.get(0));
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * Adds the placeholder only when the header is the sole row, and turns off pull-to-load so an
	 * empty list does not keep asking for pages.
	 */
	public void addEmptyCell() {
		if (this.comments.size() == 1) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("ISHEAD", "2");
			comments.add(map);
			mListView.setPullLoadEnable(false);
		}
	}

	/**
	 * Removes every placeholder row: each call removes the first ISHEAD "2" entry it finds, then
	 * calls itself again until none is left. It returns true if at least one was removed. Each row
	 * must carry an ISHEAD value for the comparison to run.
	 */
	public boolean removeEmptyCell() {
		boolean ret = false;
		if (this.comments != null) {
			int index = -1;
			for (int i = 0; i < this.comments.size(); i++) {
				Map<String, Object> map = this.comments.get(i);
				if (map != null && map.get("ISHEAD").equals("2")) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				ret = true;
				this.comments.remove(index);
			}
		}
		if (ret) {
			this.removeEmptyCell();
		}
		return ret;
	}
}
