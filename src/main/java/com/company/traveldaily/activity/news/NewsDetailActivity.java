/*
 * Displays one news article with its byline, related links, comments and one promoted item, and
 * offers favorite, comment, reply, font size, night mode and share actions on it. Each request
 * made through the app's query classes runs on its own worker thread and posts a Message to
 * handler, and onMessage dispatches it. Loading is a chain: the article result starts the author
 * request, and the author result starts the comment and promoted-item requests. onLoadFinished
 * shows the page only once the WebView has finished a page holding the real article HTML, and
 * either the comment result or ContentWebViewClient.onPageFinished may be the call that gets
 * there. The parsed article in item is read by many methods and also written to, gaining bitmaps
 * under "LIMG", reply data under "RESPONDOBJ" and an updated "FavoriteId". A left fling reruns the
 * whole chain with the next id from ids.
 */
package com.company.traveldaily.activity.news;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.sharesdk.evernote.Evernote;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.linkedin.LinkedIn;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.youdao.YouDao;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.base.baseGestureNormalActivity;
import com.company.traveldaily.activity.main.GeneralWebActivity;
import com.company.traveldaily.activity.user.UserSearchActivity;
import com.company.traveldaily.query.author.AuthorGetQuery;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.base.staticQuery;
import com.company.traveldaily.query.comment.CommentPostQuery;
import com.company.traveldaily.query.interest.InterestListQuery;
import com.company.traveldaily.query.news.NewsGetQuery;
import com.company.traveldaily.query.user.UserFavoriteAddQuery;
import com.company.traveldaily.query.user.UserFavoriteDeleteQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.ImageUtils;
import com.company.traveldaily.utils.Utilities;
import com.company.traveldaily.view.main.ExampleScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, touches on the scroll view, the night-mode toggle,
 * the share dialog's cancel and platform callbacks, and the share SDK's result callbacks. onClick
 * therefore tells its sources apart by comparing view identity.
 */
@SuppressLint("SetJavaScriptEnabled")
public class NewsDetailActivity extends baseGestureNormalActivity implements
		View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener,
		DialogInterface.OnCancelListener, NewsDetailShareDialog.NewsDetailShareDialogCallback,
		PlatformActionListener {
	/**
	 * Message codes for worker threads and callbacks posted to handler and dispatched by
	 * onMessage. Each value must stay distinct, or two results would reach the same branch.
	 */
	static final int MSGID_NEWS_GOT = 1;
	static final int MSGID_AUTHOR_GOT = 2;
	static final int MSGID_IMAGE_GOT = 3;
	static final int MSGID_COMMENT_GOT = 4;
	static final int MSGID_COMMENT_POSTED = 5;
	static final int MSGID_FAVORITE_ADDED = 6;
	static final int MSGID_SCROLL_CHECK = 7;
	static final int MSGID_SPREAD_GOT = 8;
	static final int MSGID_FAVORITE_DELETED = 9;
	static final int MSGID_SHARE_SUCCESS = 10;
	static final int MSGID_SHARE_SEND = 11;
	static final int MSGID_SHARE_FAILED = 12;
	/**
	 * Both ids reuse R.id.textView1 for views built in code. childSetNightMode looks up each
	 * related row's title with that id, so ID_RELATED_TEXT and that lookup must keep the same
	 * value.
	 */
	static final int ID_COMMENT_USER_TEXT = R.id.textView1;
	static final int ID_RELATED_TEXT = R.id.textView1;

	/**
	 * Id of the article shown now. It is 0 when the intent carries no "id", and onFlingLeft
	 * replaces it. Results from the article and author requests are compared against it, so
	 * answers for an article the user has already flung past are dropped.
	 */
	protected int id = 0;
	/**
	 * Ordered article ids from the caller, used only to find the next article on a left fling. It
	 * is null when the caller passes none, and then flinging does nothing.
	 */
	protected ArrayList<Integer> ids = null;
	protected TextView topTitle = null;
	protected ImageView back = null;
	protected TextView title = null;
	protected TextView author = null;
	protected ImageView image = null;
	protected WebView content = null;
	protected TextView spread = null;

	protected LinearLayout related = null;
	protected LinearLayout comments = null;
	protected RelativeLayout topBar = null;
	protected TextView relatedTitle = null;
	protected TextView commentsTitle = null;

	protected LinearLayout maskframe = null;
	protected LinearLayout replyLayout = null;
	protected RelativeLayout commentLayout = null;
	protected LinearLayout moreLayout = null;
	protected LinearLayout bottomBar = null;

	protected Button btnComment = null;
	protected ImageView btnShare = null;
	protected ImageView btnFavorite = null;
	protected ImageView btnMore = null;
	protected Button btnCommentCancel = null;
	protected Button btnCommentOK = null;

	protected EditText editComment = null;
	protected EditText replyCommentEditText = null;

	protected ExampleScrollView mainContainer = null;
	protected LinearLayout loadingLayout = null;
	protected LinearLayout netErrLayout = null;

	/**
	 * First entry of the article response's "Items" array. It stays null until an article loads.
	 * After a fling it still holds the previous article until the new response replaces it.
	 */
	protected JSONObject item = null;

	protected LinearLayout topContainer = null;

	protected LinearLayout searchLayout = null;
	protected ImageView btnFontSub = null;
	protected ImageView btnFontAdd = null;
	protected ToggleButton toggleNightMode = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initViews must run before initData, because initData writes into topTitle, and
		// installListener needs the views it finds. startLoad then begins the request chain.
		setContentView(R.layout.layout_news_detail);
		initViews();
		initData();
		installListener();
		startLoad();

		resetNightModeV2();

		// The SDK started here is stopped in onDestroy; the two calls form a pair for this
		// activity's lifetime.
		ShareSDK.initSDK(this);
	}
	
	@Override protected void onDestroy(){
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	/**
	 * Reads the launch extras. Bundle.getInt yields 0 for a missing "id". Without extras, id stays
	 * 0 and ids stays null.
	 */
	private void initData() {
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			this.id = extras.getInt("id");
			this.ids = extras.getIntegerArrayList("ids");
			this.topTitle.setText("新闻速递");
			tmpScrollY = 0;
		}
	}

	/**
	 * Looks up every view, configures the WebView, wires the reply editor's send action and
	 * installs the scroll listener that hides and shows the bars. The initial pop-up state is set
	 * at the end.
	 */
	private void initViews() {
		topBar = (RelativeLayout) findViewById(R.id.top_relativelayout);
		topTitle = (TextView) findViewById(R.id.textView6);
		back = (ImageView) findViewById(R.id.imageView5);
		title = (TextView) findViewById(R.id.textView1);
		author = (TextView) findViewById(R.id.textView2);
		image = (ImageView) findViewById(R.id.imageView1);
		image.setClickable(true);
		image.setOnClickListener(this);
		// The header image starts hidden. handleImageGotResult is the method that makes it visible
		// again.
		image.setVisibility(View.GONE);
		content = (WebView) findViewById(R.id.textView3);
		spread = (TextView) findViewById(R.id.textView4);
		spread.setClickable(true);
		spread.setOnClickListener(this);
		related = (LinearLayout) findViewById(R.id.related);
		relatedTitle = (TextView) findViewById(R.id.textViewRelatedTitle);
		comments = (LinearLayout) findViewById(R.id.comments);
		commentsTitle = (TextView) findViewById(R.id.textViewCommentsTitle);

		mainContainer = (ExampleScrollView) findViewById(R.id.scrollView1);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		netErrLayout = (LinearLayout) findViewById(R.id.networkErrorLayout);

		// Link taps in the article open in GeneralWebActivity, and finishing a page is what lets
		// onLoadFinished run; both come from ContentWebViewClient.
		content.setWebViewClient(new ContentWebViewClient());
		content.getSettings().setDefaultTextEncodingName("UTF-8");
		content.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 强制设置为单列显示

		content.getSettings().setJavaScriptEnabled(true);
		// 与JS交互（把图片url传到本地）
		// only from 4.2 on, where the page's scripts reach no more than its annotated openImage
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			content.addJavascriptInterface(new JavascriptInterface(this),
					"imagelistner");
		}

		content.setSaveEnabled(true);

		maskframe = (LinearLayout) findViewById(R.id.maskframe);
		replyLayout = (LinearLayout) findViewById(R.id.replyLayout);
		commentLayout = (RelativeLayout) findViewById(R.id.commentLayout);
		moreLayout = (LinearLayout) findViewById(R.id.moreLayout);

		// Making the more panel clickable means a tap inside it reaches onClick's empty moreLayout
		// branch. Otherwise the tap would fall through to the mask or to the final else branch,
		// which treats the view as a comment row.
		moreLayout.setClickable(true);

		searchLayout = (LinearLayout) moreLayout.findViewById(R.id.more_item_1);
		searchLayout.setClickable(true);

		btnFontSub = (ImageView) moreLayout.findViewById(R.id.imageViewFontSub);
		btnFontSub.setClickable(true);
		btnFontSub.setOnClickListener(this);
		btnFontAdd = (ImageView) moreLayout.findViewById(R.id.imageViewFontAdd);
		btnFontAdd.setClickable(true);
		btnFontAdd.setOnClickListener(this);

		toggleNightMode = (ToggleButton) moreLayout
				.findViewById(R.id.toggleNightMode);
		toggleNightMode.setOnCheckedChangeListener(this);

		bottomBar = (LinearLayout) findViewById(R.id.bottombar);
		btnComment = (Button) findViewById(R.id.buttonComment);
		btnShare = (ImageView) findViewById(R.id.imageViewShare);
		btnFavorite = (ImageView) findViewById(R.id.imageViewFavorite);
		btnMore = (ImageView) findViewById(R.id.imageViewMore);
		btnCommentCancel = (Button) findViewById(R.id.buttonCommentCancel);
		btnCommentOK = (Button) findViewById(R.id.buttonCommentOK);
		editComment = (EditText) findViewById(R.id.editTextComment);

		replyCommentEditText = (EditText) findViewById(R.id.replyEditText);
		// The send action on the soft keyboard posts the reply. The target comment's id is read
		// from the editor's tag, a decimal string that onCommentItemClicked sets when the reply
		// panel opens.
		replyCommentEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Returning true consumes the send action. Any other action returns false
						// and keeps the default editor behaviour.
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							replyCommentEditText.performClick();
							String idStr = (String) v.getTag();
							int id = Integer.valueOf(idStr);
							onBtnCommentOKClicked(replyCommentEditText
									.getText().toString(), id);
							return true;
						}
						return false;
					}
				});

		maskframe.setClickable(true);
		btnShare.setClickable(true);
		btnFavorite.setClickable(true);
		btnMore.setClickable(true);

		topContainer = (LinearLayout) findViewById(R.id.top_container);

		// The toggle's listener is already installed at this point. If the stored night mode is 1,
		// this call moves the toggle from unchecked to checked and fires onCheckedChanged, which
		// writes the setting back and reapplies the theme.
		toggleNightMode.setChecked(State.getInstance().getCommonSettingItemValue("nightMode") == 1);

		// hidePops puts every pop-up in its closed state before the first render, and
		// handleFullScreen sizes the scroll area for the auto full-screen setting.
		hidePops();
		handleFullScreen();

		// Active only when autoFullScreen is 1. Reaching or leaving the very top always shows both
		// bars. Otherwise the change in vertical position decides: upward by more than 70 px
		// shows, downward by more than 70 px hides, and smaller moves leave the bars alone. For
		// example, oldt 500 to t 420 is 80 up and shows; oldt 500 to t 560 is only 60 down and
		// does nothing.
		mainContainer
				.setOnScrollViewListener(new ExampleScrollView.OnScrollViewListener() {
					public void onScrollChanged(ExampleScrollView v, int l,
							int t, int oldl, int oldt) {
						int fs = State.getInstance().getCommonSettingItemValue("autoFullScreen");
						if (fs == 1) {
							Log.d("scrollview", String.format(
									"l : %d, oldl : %d, t: %d, oldt : %d", l,
									t, oldl, oldt));
							if ((oldt == 0) || (t == 0)) {
								showBars();
								return;
							} else {
								if ((oldt - t) > 70) {
									Log.d("scrollview", "show");
									showBars();
								} else {
									if ((t - oldt) > 70) {
										Log.d("scrollview", "hide");
										hideBars();
									}
								}
							}
						}
					}
				});
	}

	/**
	 * The top and bottom bars always change visibility together, in this method and in hideBars.
	 */
	private void showBars() {
		topBar.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
	}

	private void hideBars() {
		topBar.setVisibility(View.GONE);
		bottomBar.setVisibility(View.GONE);
	}

	/**
	 * Every click source is routed to this.onClick, which dispatches on the view, and touches on
	 * the scroll view go to onTouch.
	 */
	private void installListener() {
		back.setOnClickListener(this);
		maskframe.setOnClickListener(this);
		moreLayout.setOnClickListener(this);
		btnComment.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnFavorite.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnCommentCancel.setOnClickListener(this);
		btnCommentOK.setOnClickListener(this);
		mainContainer.setOnTouchListener(this);
		mainContainer.setOnClickListener(this);
		searchLayout.setOnClickListener(this);
	}

	// 注入js函数监听
	private void addImageClickListner() {
		// 这段js函数的功能就是，遍历所有的img几点，并添加onclick函数，在还是执行的时候调用本地接口传递url过去
		content.loadUrl("javascript:(function(){"
				+ "var objs = document.getElementsByTagName(\"img\"); "
				+ "for(var i=0;i<objs.length;i++)  " + "{"
				+ "    objs[i].onclick=function()  " + "  {  "
				+ "        window.imagelistner.openImage(this.src);  "
				+ "  }  " + "}" + "})()");
	}

	/**
	 * Shared by onCreate and onFlingLeft. It resets the screen to the loading state, rewinds the
	 * scroll, starts the article request and opens the progress dialog that onLoadFinished or
	 * onNetworkError later closes.
	 */
	private void startLoad() {
		clearData();
		mainContainer.scrollTo(0, 0);
		startLoadBasicInfo();

		showProcessDialog("", "正在加载...");
	}

	/**
	 * Returns the screen to a loading state and drops everything belonging to the previous
	 * article. The blank page loaded here also fires onPageFinished. Because loadInitData is set
	 * to true here, that placeholder page cannot satisfy onLoadFinished; only reloadWebContentEx
	 * clears the flag, just before it loads the real HTML.
	 */
	private void clearData() {
		spread.setVisibility(View.GONE);
		related.setVisibility(View.GONE);
		comments.setVisibility(View.GONE);
		mainContainer.setVisibility(View.GONE);
		netErrLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		// The WebView stays hidden until onLoadFinished, so the placeholder and a half-rendered
		// article are never shown.
		content.setVisibility(View.GONE);

		((View) findViewById(R.id.imageView2).getParent())
				.setVisibility(View.GONE);
		findViewById(R.id.textViewRelatedTitle).setVisibility(View.GONE);
		findViewById(R.id.textViewCommentsTitle).setVisibility(View.GONE);

		// Both flags must be reset for each load. Otherwise a finished page from the previous
		// article would let onLoadFinished show stale content.
		this.isWebViewLoadFiished = false;
		this.loadInitData = true;
		this.hasSperead = false;
		this.hasComments = false;

		title.setText("");
		author.setText("");
		image.setImageBitmap(null);
		content.loadData("<html><body></body></html>", "text/html", "utf-8");
		content.requestLayout();
		spread.setText("");
		related.removeAllViews();
		comments.removeAllViews();

		// Comments posted while viewing the previous article would otherwise be drawn above the
		// new article's comments.
		addedComments.clear();

		// Nulled so onLoadFinished draws no related links from the previous article if the new
		// response lacks "RelationalList".
		this.relatedItems = null;
	}

	/**
	 * Fetches the article on a worker thread. The logged-in user's id is attached when there is
	 * one, and the response's "FavoriteId" then sets the favorite icon. The query travels as
	 * msg.obj, so onMessage can compare its id with the current one; arg1 is 1 when doGet
	 * succeeded.
	 */
	private void startLoadBasicInfo() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				NewsGetQuery query = new NewsGetQuery();
				query.setId(id);
				if (State.getInstance().isLogin()) {
					query.setUserid(State.getInstance().getUser().getId());
				}
				boolean ret = query.doGet();
				Message msg = new Message();
				msg.what = MSGID_NEWS_GOT;
				msg.arg1 = ret ? 1 : 0;
				msg.obj = query;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	/**
	 * The article id is copied into newsId before the thread starts and returned in arg2.
	 * onMessage compares arg2 with id to drop a late answer after a fling.
	 */
	private void startLoadAuthor() {
		final int newsId = id;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				AuthorGetQuery query = new AuthorGetQuery();
				query.setId(newsId);
				boolean ret = query.doGet();
				Message msg = new Message();
				msg.what = MSGID_AUTHOR_GOT;
				msg.arg1 = ret ? 1 : 0;
				msg.arg2 = newsId;
				msg.obj = query;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	/**
	 * Downloads the article's "TitleImage" through the caching staticQuery and, when the result is
	 * S_OK, stores the decoded bitmap in item under "LIMG". A missing "TitleImage" is caught, and
	 * the message is still sent, with a null query.
	 */
	private void startLoadImage() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				staticQuery query = null;

				try {
					String url = item.getString("TitleImage");

					query = new staticQuery(true, isShowLocalImageOnly());
					query.setUrl(url);

					if (query.doGet()) {
						if (query.getErrCode() == errCode.S_OK) {
							item.put("LIMG", ImageUtils.getImage(query.getFullCachedPath(), 0, 0));
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				Message msg = new Message();
				msg.what = MSGID_IMAGE_GOT;
				msg.obj = query;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}
	
	/**
	 * One sixth of the display width in pixels; for example, 1080 gives 180. Comment photos are
	 * drawn as squares of this size.
	 */
	private int getCommentPhotoWidth(){
		return getWindowManager().getDefaultDisplay().getWidth() / 6;
	}

	/**
	 * Both are filled lazily by checkCommentCreateInfo and then reused for every comment row.
	 */
	protected int commentPhotoWidth = 0;
	protected Bitmap commentDefaultPhoto = null;

	/**
	 * Comments posted in this session, newest first because each is inserted at index 0.
	 * refreshCommentList draws them above the server's list; clearData empties them.
	 */
	protected ArrayList<JSONObject> addedComments = new ArrayList<JSONObject>();

	/** The thread that still puts photos into the comments; the list is drawn once it is done. */
	protected Thread commentThread = null;

	/**
	 * checkCommentCreateInfo runs first, on the calling thread, so the photo width and default
	 * photo exist before the worker reads them in loadCommentDetail. The worker enriches every
	 * entry of "CommentList" in place; a missing list becomes an empty array. A JSONException
	 * inside the loop stops the remaining entries. The thread sends itself as msg.obj so
	 * handleCommentGotResult can tell whether it is still the latest run.
	 */
	private void startLoadComments() {
		checkCommentCreateInfo();

		Thread thread = new Thread(new Runnable() {
			public void run() {
				JSONArray comments = null;
				try {
					comments = item.getJSONArray("CommentList");
				} catch (JSONException e1) {
					e1.printStackTrace();

					comments = new JSONArray();
				}

				try {
					for (int i = 0; i < comments.length(); i++) {
						JSONObject obj = comments.getJSONObject(i);
						loadCommentDetail(obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Message msg = new Message();
				msg.what = MSGID_COMMENT_GOT;
				msg.obj = Thread.currentThread();
				handler.sendMessage(msg);
			}
		});
		// Stored before start so the thread's message can match it. A newer call replaces the
		// reference, so a message from an older thread cannot clear it, and refreshCommentList
		// keeps waiting for the current one.
		commentThread = thread;
		thread.start();
	}

	/**
	 * Requests a single item: page index 1, page size 1, with the class name passed as is.
	 * handleSpreadGotResult shows the first item returned.
	 */
	private void startLoadSpread() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				InterestListQuery query = new InterestListQuery();
				query.setIndex(1);
				query.setSize(1);
				query.setClassname("Y3");

				boolean ret = query.doGet();
				Message msg = new Message();
				msg.what = MSGID_SPREAD_GOT;
				msg.arg1 = ret ? 1 : 0;
				msg.obj = query;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	/**
	 * Runs on the UI thread before any worker builds comment data. Each value is computed once per
	 * activity: the width from the display, and the default photo from the launcher icon scaled to
	 * that width and passed through ImageUtils.toCircleBitmap with a white colour.
	 */
	protected void checkCommentCreateInfo() {
		if (commentPhotoWidth == 0) {
			commentPhotoWidth = getCommentPhotoWidth();
		}

		if (commentDefaultPhoto == null) {
			Bitmap defBm = ImageUtils.getImageFromResoure(getResources(),
					R.drawable.ic_launcher, commentPhotoWidth, 0);
			commentDefaultPhoto = ImageUtils.toCircleBitmap(defBm, true,
					Color.rgb(255, 255, 255), 1);
		}
	}

	/**
	 * Runs on worker threads and mutates obj for createCommentItemView. "LIMG" always ends up
	 * holding a bitmap: the user's downloaded photo, scaled to commentPhotoWidth and made
	 * circular, when UserId is above 0 and the download returns S_OK, and otherwise the shared
	 * default photo. Missing keys leave UserId and RespondId at 0. Each photo download is made in
	 * turn, so a long list waits for every one.
	 */
	protected void loadCommentDetail(JSONObject obj) {
		Bitmap defBm = commentDefaultPhoto;

		int userId = 0;
		try {
			userId = obj.getInt("UserId");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		
		int RespondId = 0;
		try {
			RespondId = obj.getInt("RespondId");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// load user photo.
		if (userId > 0) {
			JSONObject User = null;
			try {
				User = obj.getJSONObject("User");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			String photoUrl = null;
			if (User != null) {
				try {
					photoUrl = User.getString("Photo");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			staticQuery photoQuery = new staticQuery(true, isShowLocalImageOnly());
			photoQuery.setUrl(photoUrl);
			if (photoQuery.doGet()) {
				if (photoQuery.getErrCode() == errCode.S_OK) {
					Bitmap bm = ImageUtils.getImage(photoQuery.getFullCachedPath(),
							commentPhotoWidth, 0);
					bm = ImageUtils.toCircleBitmap(bm, true,
							Color.rgb(255, 255, 255), 1);

					try {
						obj.put("LIMG", bm);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						obj.put("LIMG", defBm);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} else {
				try {
					obj.put("LIMG", defBm);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} else {
			try {
				obj.put("LIMG", defBm);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// A positive RespondId with a "RespondItem" copies that object to "RESPONDOBJ".
		// createCommentItemView reads "RESPONDOBJ" to name the user being replied to.
		if (RespondId > 0) {
			try {
				JSONObject respondItem = obj.getJSONObject("RespondItem");
				if (respondItem != null) {
					obj.put("RESPONDOBJ", respondItem);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs each worker result on the handler's thread and advances the load chain: article, then
	 * author, then comments and the promoted item side by side. Only the comment result leads to
	 * onLoadFinished, so the promoted item may arrive after it.
	 */
	@Override
	protected void onMessage(Message msg) {
		switch (msg.what) {
		case MSGID_NEWS_GOT:
			// a late answer for an article flung past is dropped: the one shown now has its own request
			if (((NewsGetQuery) msg.obj).getId() != id) {
				break;
			}
			// A failed or empty article response switches to the network error layout. The author
			// request starts only after item has been set, because handleAuthorGotResult reads
			// "Source" and "PublishTime" from it.
			if (!handleNewsGotResult(msg)) {
				onNetworkError();
			} else {
				startLoadAuthor();
			}
			break;
		case MSGID_AUTHOR_GOT:
			// Same late-answer guard as for the article, using the article id the request carried
			// in arg2.
			if (msg.arg2 != id) {
				break;
			}
			handleAuthorGotResult(msg);
			// Comment loading needs item's "CommentList", which is present by now, and it runs in
			// parallel with the promoted-item request.
			startLoadComments();
			startLoadSpread();
			break;
		// No id check here. onLoadFinished does nothing until the WebView holds a finished article
		// page.
		case MSGID_COMMENT_GOT:
			handleCommentGotResult(msg);
			onLoadFinished();
			break;
		case MSGID_COMMENT_POSTED:
			handleCommentPostResult(msg);
			break;
		case MSGID_FAVORITE_ADDED:
			handleFavoriteAdded(msg);
			break;
		case MSGID_SCROLL_CHECK:
			handleScrollCheck(msg);
			break;
		case MSGID_SPREAD_GOT:
			handleSpreadGotResult(msg);
			break;
		case MSGID_FAVORITE_DELETED:
			handleFavoriteDeleted(msg);
			break;
		case MSGID_SHARE_SUCCESS:
			showShareSucessTip();
			break;
		case MSGID_SHARE_SEND:
			// A platform picked in the share dialog arrives here through onCancel, so the share
			// starts only after the dialog is gone.
			onPlatformClicked(msg.arg1);
			break;
		case MSGID_SHARE_FAILED:
			Toast.makeText(this, "分享失败！", Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * relatedItems comes from the article's "RelationalList". hasComments is set by
	 * refreshCommentList and hasSperead by handleSpreadGotResult; the delayed step in
	 * onLoadFinished reads both to choose which sections to show.
	 */
	protected JSONArray relatedItems = null;
	protected boolean hasComments = false;
	protected boolean hasSperead = false;

	/**
	 * isWebViewLoadFiished is set by onPageFinished. loadInitData is true from clearData until
	 * reloadWebContentEx starts loading real HTML. onLoadFinished proceeds only when the first is
	 * true and the second is false.
	 */
	protected boolean isWebViewLoadFiished = false;
	protected boolean loadInitData = false;

	/**
	 * Returns false when the request failed, the error code is not S_OK, the result is null, or
	 * "Items" is missing or empty, and the caller then shows the network error. On success it
	 * stores item, sets the title, loads the body, keeps "RelationalList" and picks the favorite
	 * icon: any non-zero "FavoriteId", including the -1 that doFavorite stores for anonymous
	 * favorites, counts as favorited.
	 */
	private boolean handleNewsGotResult(Message msg) {
		boolean ret = msg.arg1 == 1;
		NewsGetQuery query = (NewsGetQuery) msg.obj;
		if (!ret || query.getErrCode() != errCode.S_OK) {
			return false;
		}

		JSONObject obj = query.getResultObj();
		if (obj == null) {
			return false;
		}

		JSONArray items = null;
		try {
			items = obj.getJSONArray("Items");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		if ((items == null) || (items.length() == 0)) {
			return false;
		}

		try {
			this.item = items.getJSONObject(0);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}

		if (this.item != null) {
			try {
				title.setText(this.item.getString("Title"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Loading the body here is what later fires onPageFinished, which onLoadFinished
			// depends on.
			reloadWebContent();

			try {
				relatedItems = this.item.getJSONArray("RelationalList");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				boolean isFav = this.item.getInt("FavoriteId") != 0;
				if (isFav) {
					this.btnFavorite
							.setImageResource(R.drawable.news_detail_favorite_selected);
				} else {
					this.btnFavorite
							.setImageResource(R.drawable.news_detail_favorite);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return true;
		}

		return false;
	}
	
	/**
	 * Used for the first render and font size changes. It clears the page and resets the WebView's
	 * height so a smaller font can shrink the view.
	 */
	private void reloadWebContent(){
		reloadWebContentEx(true);
	}

	/**
	 * With resize true, the WebView is emptied and its height set back to WRAP_CONTENT before the
	 * new HTML loads, so it can shrink as well as grow. childSetNightMode passes false, keeping
	 * the current height while only the colours change. The article HTML is wrapped in a page
	 * whose inline CSS carries the font size and the day or night colours.
	 */
	private void reloadWebContentEx(boolean resize) {
		if (item != null) {
			if(resize){
				content.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
				ViewGroup.LayoutParams lp = content.getLayoutParams();
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				content.setLayoutParams(lp);
			}

			try {
				// Setting 0 gives 12 px, 1 gives 18, 2 gives 20 and 3 gives 24. Any other value
				// keeps the default of 18.
				int fontSize = 18;
				switch (State.getInstance().getCommonSettingItemValue("fontSize")) {
				case 0:// "小号字"
					fontSize = 12;
					break;
				case 1:// "中号字"
					fontSize = 18;
					break;
				case 2:// "大号字"
					fontSize = 20;
					break;
				case 3:// "超大号字"
					fontSize = 24;
					break;
				}

				String tmp = this.item.getString("Content");
				StringBuilder sb = new StringBuilder();

				sb.append("<html><head>");
				sb.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");

				sb.append("<style type=\"text/css\">");
				if (State.getInstance().getCommonSettingItemValue("nightMode") == 1) {
					sb.append("body{background-color:#252525;color:#878787;font-size:"
							+ fontSize + "px;}");
				} else {
					sb.append("body{background-color:#f5f5f5;color:#4a4a4a;font-size:"
							+ fontSize + "px;}");
				}
				sb.append("p{line-height:150%;}");
				sb.append("img{width:100%;height:auto}");// 这句话是对所有图片设置宽度100%，自适应
				sb.append("a{color:#0898ca}");
				sb.append("</style>");

				sb.append("</head><body>");

				// The article's "Content" string is inserted into the body as is, so its markup
				// renders directly.
				sb.append(tmp);

				sb.append("</body></html>");

				// Cleared just before the real load, so the onPageFinished from this page can
				// complete the load in onLoadFinished.
				this.loadInitData = false;
				content.loadDataWithBaseURL(null, sb.toString(), "text/html",
						"utf-8", null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds one related-article row: a dot image and a single-line title cut with an ellipsis,
	 * after Html.fromHtml turns the "Name" markup into plain text. It returns null for a null
	 * entry. The row's tag holds the article id as a string. A tap opens a new NewsDetailActivity
	 * for that id without an ids list, so a left fling does nothing there.
	 */
	private View createRelatedItemView(final JSONObject o) {
		String title = "";
		int id = 0;
		boolean nightMode = false;

		if (State.getInstance().getCommonSettingItemValue("nightMode") == 1) {
			nightMode = true;
		}

		if (o == null) {
			return null;
		}

		try {
			title = o.getString("Name");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			id = o.getInt("Id");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		title = Html.fromHtml(title).toString();

		// create view.
		LinearLayout retView = new LinearLayout(this);
		LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins and padding in this row are raw pixels, while comment rows convert dp with
		// Utilities.dip2px.
		ps.bottomMargin = 15;
		retView.setLayoutParams(ps);
		retView.setOrientation(LinearLayout.HORIZONTAL);
		retView.setTag("" + id);
		retView.setClickable(true);
		retView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String id = (String) v.getTag();
				Intent intent = new Intent(NewsDetailActivity.this,
						NewsDetailActivity.class);
				intent.putExtra("id", Integer.valueOf(id));
				intent.putExtra("name", topTitle.getText());
				startActivity(intent);
			}
		});

		{
			ImageView iv = new ImageView(this);

			iv.setImageResource(R.drawable.detail_related_dot);

			iv.setPadding(10, 20, 10, 10);
			retView.addView(iv);
		}

		{
			TextView tv = new TextView(this);
			tv.setText(title);
			tv.setId(ID_RELATED_TEXT);
			tv.setTextColor(getTextColor());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tv.setSingleLine();
			tv.setEllipsize(TextUtils.TruncateAt.END);

			retView.addView(tv);
		}

		return retView;
	}

	/**
	 * Builds one comment row: a square photo, then the user line, the text and the formatted post
	 * time in a vertical column. bottomline picks the separator background, which
	 * refreshCommentList sets for every row except the last. The tag holds the comment id as a
	 * string. Taps reach onClick and fall through to onCommentItemClicked, because a row matches
	 * none of the named views.
	 */
	private View createCommentItemView(final JSONObject o, boolean bottomline) {
		int id = 0;
		String userName = "";
		String postTime = null;
		String content = "";
		Bitmap photo = null;
		String respondName = null;
		boolean nightMode = false;

		if (State.getInstance().getCommonSettingItemValue("nightMode") == 1) {
			nightMode = true;
		}

		if (o == null) {
			return null;
		}

		try {
			userName = o.getString("UserName");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			postTime = o.getString("PostTime");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			content = o.getString("Content");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			id = o.getInt("Id");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// "LIMG" is the bitmap that loadCommentDetail attached. When it is missing, the exception
		// is caught and the photo stays null, leaving the ImageView empty.
		try {
			photo = (Bitmap) o.get("LIMG");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			JSONObject resp = o.getJSONObject("RESPONDOBJ");
			if (resp != null) {
				respondName = resp.getString("UserName");
			}
		} catch (JSONException e) {
			respondName = null;
			e.printStackTrace();
		}

		// create view.
		LinearLayout retView = new LinearLayout(this);
		LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ps.bottomMargin = Utilities.dip2px(this, 20);
		retView.setLayoutParams(ps);
		retView.setOrientation(LinearLayout.HORIZONTAL);
		if (bottomline) {
			if(nightMode){
				retView.setBackgroundResource(R.drawable.shape_newsdetail_comment_back_nightmode);
			}
			else{
				retView.setBackgroundResource(R.drawable.shape_newsdetail_comment_back);	
			}
		}
		retView.setPadding(0, 0, 0, Utilities.dip2px(this, 20));
		retView.setTag("" + id);

		int photoWidth = getCommentPhotoWidth();

		{
			ImageView iv = new ImageView(this);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(photoWidth,
					photoWidth);
			iv.setLayoutParams(lp);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);

			iv.setImageBitmap(photo);

			retView.addView(iv);
		}

		LinearLayout rightView = new LinearLayout(this);
		LinearLayout.LayoutParams ps1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ps1.leftMargin = Utilities.dip2px(this, 15);
		rightView.setLayoutParams(ps1);
		rightView.setOrientation(LinearLayout.VERTICAL);

		{
			TextView tv = new TextView(this);
			tv.setId(ID_COMMENT_USER_TEXT);
			// "RESPONDOBJ" exists only for replies, and then the header reads as the user replying
			// to the earlier commenter.
			if (respondName != null) {
				tv.setText(userName + " 回复了 " + respondName);
			} else {
				tv.setText(userName);
			}

			if (nightMode) {
				tv.setTextColor(Color.rgb(255, 255, 255));
			} else {
				tv.setTextColor(Color.rgb(0, 0, 0));
			}

			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			tv.setGravity(Gravity.TOP | Gravity.LEFT);
			tv.setPadding(0, 0, 0, Utilities.dip2px(this, 10));

			rightView.addView(tv);
		}

		{
			TextView tv = new TextView(this);
			tv.setText(content);
			tv.setTextColor(Color.rgb(141, 141, 141));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tv.setPadding(0, 0, 0, Utilities.dip2px(this, 10));

			rightView.addView(tv);
		}

		{
			TextView tv = new TextView(this);
			tv.setText(Utilities.FormatTime(postTime));
			tv.setTextColor(Color.rgb(141, 141, 141));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			rightView.addView(tv);
		}

		retView.addView(rightView);

		{
			retView.setClickable(true);
			retView.setOnClickListener(this);
		}

		return retView;
	}

	/**
	 * Builds the byline. When the author request returns at least one item, it is "特约评论员 " plus
	 * the name and three spaces. Otherwise it falls back to the article's "Source" plus three
	 * spaces. The formatted "PublishTime" is always appended, so a name "X" and a time T give
	 * "特约评论员 X   T". When both lookups fail, only the time remains.
	 */
	private void handleAuthorGotResult(Message msg) {
		boolean ret = msg.arg1 == 1;
		AuthorGetQuery query = (AuthorGetQuery) msg.obj;

		String name = "";
		if (ret) {
			if (query.getErrCode() == errCode.S_OK) {
				JSONObject obj = query.getResultObj();
				if (obj != null) {
					try {
						JSONArray items = obj.getJSONArray("Items");
						if (items.length() > 0) {
							name = items.getJSONObject(0).getString("name");
							name = "特约评论员 " + name + "   ";
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (name.length() == 0) {
			if (this.item.has("Source")) {
				try {
					name = this.item.getString("Source") + "   ";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		String t = "";
		try {
			t = Utilities.FormatTime(this.item.getString("PublishTime"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		name += t;
		author.setText(name);
	}

	/**
	 * Scales the header image to the width it occupies on screen while keeping the bitmap's aspect
	 * ratio. For example, a visible width of 1000 px and an 800 x 600 bitmap give a height of
	 * round(1000 x 600 / 800) = 750. Without a bitmap the image stays hidden. The method always
	 * returns true.
	 */
	private boolean handleImageGotResult(Message msg) {
		Bitmap bm;

		try {
			bm = (Bitmap) this.item.get("LIMG");
			if (bm != null) {
				Rect r = new Rect();
				image.getGlobalVisibleRect(r);
				ViewGroup.LayoutParams ps = image.getLayoutParams();
				float h = r.width();
				ps.height = Math.round(h * bm.getHeight() / bm.getWidth());
				image.setImageBitmap(bm);
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			image.setVisibility(View.GONE);
		}

		return true;
	}

	/**
	 * Clears the running-thread marker only when the message comes from the latest comment thread,
	 * so refreshCommentList draws rows only after that thread has attached every photo.
	 */
	private void handleCommentGotResult(Message msg) {
		if (msg.obj == commentThread) {
			commentThread = null;
		}
	}

	/**
	 * Redraws every comment row. It does nothing while item is null or a comment thread is still
	 * adding photos. A missing "CommentList" is created as an empty array so later lookups find
	 * one. Session comments come first, then the server's. With 2 added and 3 server comments,
	 * totalCount is 5, and only the row at overall index 4 (server index 2, since 2 + 2 = 4) gets
	 * no separator.
	 */
	private void refreshCommentList() {
		if (item != null && commentThread == null) {
			JSONArray comms = null;

			try {
				if (this.item.has("CommentList")) {
					comms = this.item.getJSONArray("CommentList");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			if (comms == null) {
				comms = new JSONArray();

				try {
					this.item.put("CommentList", comms);
				} catch (JSONException e1) {
					e1.printStackTrace();
					return;
				}
			}

			comments.removeAllViews();
			
			int addedCount = this.addedComments.size();
			int totalCount = this.addedComments.size() + comms.length();

			for (int i = 0; i < addedCount; i++) {
				JSONObject o = this.addedComments.get(i);
				View retView = createCommentItemView(o, i != (totalCount - 1));
				if (retView != null) {
					comments.addView(retView);
				}
			}
			
			for (int i = 0; i < comms.length(); i++) {
				try {
					JSONObject o = comms.getJSONObject(i);
					View retView = createCommentItemView(o, (addedCount + i) != (totalCount - 1));
					if (retView != null) {
						comments.addView(retView);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// hasComments takes effect only when onLoadFinished's delayed step reads it, or when
			// handleCommentPostResult makes the list visible directly.
			if (totalCount > 0) {
				hasComments = true;
			} else {
				hasComments = false;
			}
		}
	}

	/**
	 * Closes the progress dialog first in both outcomes. On success, the first returned comment,
	 * already given its photo by the posting thread, goes to the head of addedComments, the list
	 * is shown and redrawn, the compose box is emptied and the pop-ups close. On failure, the
	 * toast text comes from errCode.ErrMsgEx1 with the error code and the response message.
	 */
	private void handleCommentPostResult(Message msg) {
		boolean ret = msg.arg1 == 1;
		CommentPostQuery query = (CommentPostQuery) msg.obj;
		stopProcessDialog();

		if (ret && query.getErrCode() == errCode.S_OK) {

			JSONObject obj = query.getResultObj();
			if (obj != null) {
				if (obj.has("Items")) {
					try {
						JSONArray items = obj.getJSONArray("Items");
						if (items != null && items.length() > 0) {
							JSONObject citem = items.getJSONObject(0);
							this.addedComments.add(0, citem);
							this.comments.setVisibility(View.VISIBLE);
							this.refreshCommentList();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			Toast.makeText(this, "发表评论成功！", Toast.LENGTH_LONG).show();

			this.editComment.setText("");
			hidePops();
		} else {
			Toast.makeText(
					this,
					errCode.ErrMsgEx1(query.getErrCode(),
							query.getRespMessage()), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the first returned item's "Title" as the text and its "Id", as a string, as the tag
	 * that onBtnSpreadClicked reads. It only sets hasSperead; the section's visibility is decided
	 * in onLoadFinished's delayed step.
	 */
	private void handleSpreadGotResult(Message msg) {
		boolean ret = msg.arg1 == 1;
		InterestListQuery query = (InterestListQuery) msg.obj;

		if (ret && query.getErrCode() == errCode.S_OK) {
			JSONObject obj = query.getResultObj();
			if (obj != null) {
				try {
					JSONArray interests = obj.getJSONArray("Items");
					if (interests.length() != 0) {
						JSONObject inter = interests.getJSONObject(0);
						this.spread.setText(inter.getString("Title"));
						this.spread.setTag(String.valueOf(inter.getInt("Id")));
						hasSperead = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Counts the add as done when the post succeeded or the server reports E_FAVORITE_EXISTS. The
	 * favorite id from the response is stored as "FavoriteId", so the next tap on the button takes
	 * the delete path with that id. A response without it is caught by the JSONException handler
	 * and leaves "FavoriteId" unchanged.
	 */
	private void handleFavoriteAdded(Message msg) {
		boolean ret = msg.arg1 == 1;
		UserFavoriteAddQuery query = (UserFavoriteAddQuery) msg.obj;
		stopProcessDialog();

		if (ret || query.getErrCode() == errCode.E_FAVORITE_EXISTS) {
			Toast.makeText(this, "收藏成功！", Toast.LENGTH_LONG).show();

			btnFavorite.setImageResource(R.drawable.news_detail_favorite_selected);

			try {
				item.put("FavoriteId", query.getResultObj().getJSONArray("Items").getJSONObject(0).getInt("Id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(
					this,
					errCode.ErrMsgEx1(query.getErrCode(), query.getRespMessage()),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * After a successful delete, "FavoriteId" is set back to 0, so the next tap adds the favorite
	 * again.
	 */
	private void handleFavoriteDeleted(Message msg) {
		boolean ret = msg.arg1 == 1;
		UserFavoriteDeleteQuery query = (UserFavoriteDeleteQuery) msg.obj;
		stopProcessDialog();

		if (ret && query.getErrCode() == errCode.S_OK) {
			Toast.makeText(this, "取消收藏成功！", Toast.LENGTH_LONG).show();
			this.btnFavorite.setImageResource(R.drawable.news_detail_favorite);
			try {
				item.put("FavoriteId", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(
					this,
					errCode.ErrMsgEx1(query.getErrCode(), query.getRespMessage()),
					Toast.LENGTH_LONG).show();
		}
	}

	private void handleScrollCheck(Message msg) {
		int fs = State.getInstance().getCommonSettingItemValue("autoFullScreen");
		if (fs != 1
				|| this.isBottomBarAnimating
				|| this.maskframe.getVisibility() != View.VISIBLE) {
			return;
		}
	}

	protected boolean isBottomBarAnimating = false;

	protected int tmpScrollY;

	/**
	 * Animates the scroll view's scrollX and scrollY properties to 0 together over 100 ms, instead
	 * of jumping straight to the top.
	 */
	public void scroolToTop() {
		int x = 0, y = 0;
		 ObjectAnimator xTranslate = ObjectAnimator.ofInt(mainContainer,
		 "scrollX", x);  
		 ObjectAnimator yTranslate = ObjectAnimator.ofInt(mainContainer,
		 "scrollY", y);
		 
		 AnimatorSet animators = new AnimatorSet();
		 animators.setDuration(100);
		 animators.playTogether(xTranslate, yTranslate);
		 animators.start();
		
	}

	/**
	 * Replaces both the loading view and the content with the network error layout, and closes the
	 * progress dialog that startLoad opened.
	 */
	private void onNetworkError() {
		loadingLayout.setVisibility(View.GONE);
		mainContainer.setVisibility(View.GONE);
		netErrLayout.setVisibility(View.VISIBLE);

		stopProcessDialog();
	}

	/**
	 * Reached from the comment result and from onPageFinished, in either order. It continues only
	 * when a finished page holds the real article. While the comment thread is still running,
	 * refreshCommentList draws nothing, and the later comment message calls this method again,
	 * redrawing related rows and comments after removing the old ones.
	 */
	private void onLoadFinished() {
		if (!isWebViewLoadFiished || loadInitData) {
			return;
		}

		loadingLayout.setVisibility(View.GONE);
		netErrLayout.setVisibility(View.GONE);
		if (relatedItems != null) {
			related.removeAllViews();
			for (int i = 0; i < relatedItems.length(); i++) {
				JSONObject o = null;
				try {
					o = relatedItems.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				View retView = createRelatedItemView(o);
				if (retView != null) {
					related.addView(retView);
				}
			}
		}

		refreshCommentList();

		content.setVisibility(View.VISIBLE);

		mainContainer.setVisibility(View.VISIBLE);

		// show the optional sections after a delay
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// These checks run 1500 ms later, so a promoted-item result that arrives within
				// that window still gets its section shown. Each section appears only if it has
				// content at that moment.
				if (relatedItems != null && relatedItems.length() > 0) {
					related.setVisibility(View.VISIBLE);
					findViewById(R.id.textViewRelatedTitle).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.textViewRelatedTitle).setVisibility(View.GONE);
				}

				if (hasComments) {
					findViewById(R.id.textViewCommentsTitle).setVisibility(View.VISIBLE);
					comments.setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.textViewCommentsTitle).setVisibility(View.GONE);
					comments.setVisibility(View.GONE);
				}

				if (hasSperead) {
					((View) findViewById(R.id.imageView2).getParent()).setVisibility(View.VISIBLE);
					spread.setVisibility(View.VISIBLE);
				} else {
					((View) findViewById(R.id.imageView2).getParent()).setVisibility(View.GONE);
					spread.setVisibility(View.GONE);
				}

				// This is where the progress dialog from startLoad closes on a successful load.
				stopProcessDialog();
			}
		}, 1500);
	}

	/**
	 * Dispatches on view identity. Any view not named here is assumed to be a comment row, whose
	 * string tag onCommentItemClicked parses.
	 */
	@Override
	public void onClick(View v) {
		if (v == back) {
			finish();
		} else if (v == this.btnComment) {
			this.onBtnCommentClicked();
		} else if (v == this.btnShare) {
			this.onBtnShareClicked();
		} else if (v == this.btnFavorite) {
			this.onBtnFavoriteClicked();
		} else if (v == this.btnCommentOK) {
			this.onBtnCommentOKClicked(editComment.getText().toString(), 0);
		} else if (v == this.btnCommentCancel) {
			this.onBtnCommentCancelClicked();
		} else if (v == this.btnMore) {
			this.onBtnMoreClicked();
		} else if (v == this.moreLayout) {
		} else if (v == this.searchLayout) {
			this.onBtnSearchClicked();
		} else if (v == spread) {
			this.onBtnSpreadClicked();
		} else if (v == this.btnFontSub) {
			this.onBtnFontSubClicked();
		} else if (v == this.btnFontAdd) {
			this.onBtnFontAddClicked();
		} else if (v == image) {
			this.onBtnImageClicked();
		} else if ((v == this.maskframe) || (v == this.mainContainer)) {
			this.onLayoutMaskClicked();
		} else {
			onCommentItemClicked(v);
		}
	}

	/**
	 * Closes the mask, reply, comment and more panels, restores the more icon, shows the bottom
	 * bar again and hides the soft keyboard for both text boxes. Every pop-up opener calls it
	 * first, so only one panel is ever open.
	 */
	private void hidePops() {
		maskframe.setVisibility(View.GONE);
		replyLayout.setVisibility(View.GONE);
		commentLayout.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);
		btnMore.setImageResource(R.drawable.news_detail_more);
		bottomBar.setVisibility(View.VISIBLE);

		hideSoftInput(R.id.editTextComment);
		hideSoftInput(R.id.replyEditText);
	}

	/**
	 * With auto full screen, the padding row becomes INVISIBLE, which keeps its space, and the
	 * scroll view's bottom margin drops to 0 so content runs under the bars that the scroll
	 * listener hides. Otherwise the padding row is GONE.
	 */
	private void handleFullScreen() {
		int fs = State.getInstance().getCommonSettingItemValue("autoFullScreen");
		LinearLayout padding = (LinearLayout) findViewById(R.id.scrollpaddingLayout);
		if (fs == 1) {
			padding.setVisibility(View.INVISIBLE);

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mainContainer
					.getLayoutParams();
			layoutParams.bottomMargin = 0;
			mainContainer.setLayoutParams(layoutParams);

		} else {
			padding.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the compose panel above the mask and focuses the text box. With a hardware keyboard
	 * attached, focusing from touch is enough; otherwise the soft keyboard is forced open.
	 */
	private void onBtnCommentClicked() {
		hidePops();
		bottomBar.setVisibility(View.GONE);
		maskframe.setVisibility(View.VISIBLE);
		commentLayout.setVisibility(View.VISIBLE);
		commentLayout.bringToFront();
		commentLayout.invalidate();
		editComment.requestFocus();

		Configuration config = getResources().getConfiguration();
		if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			editComment.requestFocusFromTouch();
		} else {
			editComment.requestFocus();
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.toggleSoftInput(InputMethodManager.SHOW_FORCED,
							InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	private void onBtnShareClicked() {
		if (item != null) {
			// A tap while the more panel is open only closes it; another tap opens the share
			// dialog.
			if (moreLayout.getVisibility() == View.VISIBLE) {
				hidePops();
			} else {
				hidePops();
				btnShare.setImageResource(R.drawable.news_detail_share_selected);

				// A new dialog is built for each share. Its cancel listener is this activity, so
				// closing the dialog runs onCancel, which reads the platform it recorded.
				shareDialog = new NewsDetailShareDialog(this, R.layout.layout_dialog_detail_share,
						R.style.Theme_dialog);
				shareDialog.setCallback(this);
				shareDialog.setOnCancelListener(this);
				shareDialog.show();
			}
		}
	}

	private void onBtnShareClickedWithSystem() {
		if (item != null) {
			String title = "";
			String summary = "";
			try {
				title = item.getString("Title");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				summary = item.getString("Summary");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String url = "http://m.news-site.example/article/"
					+ String.valueOf(id) + ".html";

			String shareContent = title + " "
					+ summary + " 分享⾄@新闻速递, url为：" + url;

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
			sendIntent.setType("text/html");
			startActivity(sendIntent);
		}
	}

	/**
	 * Kept so onCancel can read the platform chosen in the dialog. It is set back to null once the
	 * dialog has closed.
	 */
	protected NewsDetailShareDialog shareDialog = null;

	private void onBtnShareClickedWithOne() {
		if (item != null) {
			String title = "";
			String summary = "";
			try {
				title = item.getString("Title");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				summary = item.getString("Summary");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String url = "http://m.news-site.example/article/"
					+ String.valueOf(id) + ".html";

			String shareContent = title + " "
					+ summary + " 分享⾄@新闻速递, url为：" + url;

			ShareSDK.initSDK(this);
			OnekeyShare oks = new OnekeyShare();
			//关闭sso授权
			oks.disableSSOWhenAuthorize();

			// 分享时Notification的图标和文字
			oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
			oks.setTitle(title);
			oks.setTitleUrl(url);
			oks.setText(shareContent);
			oks.setImagePath(prepareShareImage());
			oks.setUrl(url);
			oks.setSite(getString(R.string.app_name));
			oks.setSiteUrl("http://www.news-site.example");

			// 启动分享GUI
			oks.show(this);
		}
	}

	/**
	 * Any non-zero "FavoriteId" means the article is already a favorite, so the tap removes it. A
	 * missing key is logged and ignores the tap.
	 */
	private void onBtnFavoriteClicked() {
		if (item != null) {
			int favId;
			try {
				favId = item.getInt("FavoriteId");
			} catch (JSONException e1) {
				e1.printStackTrace();
				return ;
			}

			boolean isFav = favId != 0;

			if (isFav) {
				doUnfavorite();
			} else {
				doFavorite();
			}
			return;
		}
	}

	/**
	 * Without a login, the whole item is saved locally and "FavoriteId" becomes -1, which makes
	 * the next tap take the delete path. With a login, the add is posted on a worker thread and
	 * handleFavoriteAdded updates the state.
	 */
	private void doFavorite() {
		if (!State.getInstance().isLogin()) {
			if (item == null) {
				return;
			}

			com.company.traveldaily.utils.Configuration.addAnonymousFavoriteItem(item);
			Toast.makeText(this, "收藏成功", Toast.LENGTH_LONG).show();
			try {
				item.put("FavoriteId", -1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			btnFavorite.setImageResource(R.drawable.news_detail_favorite_selected);
		} else {

			showProcessDialog("收藏", "正在处理，请稍等...");

			Thread thread = new Thread(new Runnable() {
				public void run() {
					UserFavoriteAddQuery query = new UserFavoriteAddQuery();
					query.setNewsid(id);
					query.setUserid(State.getInstance().getUser().getId());
					boolean ret = query.doPost();

					Message msg = new Message();
					msg.what = MSGID_FAVORITE_ADDED;
					msg.arg1 = ret ? 1 : 0;
					msg.obj = query;
					handler.sendMessage(msg);
				}
			});
			thread.start();
		}
	}

	/**
	 * Without a login, the local entry is removed by article id. With a login, the worker reads
	 * the stored "FavoriteId" and sends it as the id to delete.
	 */
	private void doUnfavorite() {
		if (!State.getInstance().isLogin()) {
			if (item == null) {
				return;
			}

			com.company.traveldaily.utils.Configuration.deleteAnonymousFavoriteItem(id);
			Toast.makeText(this, "取消收藏成功", Toast.LENGTH_LONG).show();
			try {
				item.put("FavoriteId", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			btnFavorite
					.setImageResource(R.drawable.news_detail_favorite);
		} else {
			showProcessDialog("取消收藏", "正在处理，请稍等...");
			Thread thread = new Thread(new Runnable() {
				public void run() {
					UserFavoriteDeleteQuery query = new UserFavoriteDeleteQuery();
					int favId = 0;
					try {
						favId = item.getInt("FavoriteId");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					query.setFavids(String.valueOf(favId));
					query.setUserid(State.getInstance().getUser().getId());
					boolean ret = query.doPost();

					Message msg = new Message();
					msg.what = MSGID_FAVORITE_DELETED;
					msg.arg1 = ret ? 1 : 0;
					msg.obj = query;
					handler.sendMessage(msg);
				}
			});
			thread.start();
		}
	}

	private void onLayoutMaskClicked() {
		hidePops();
	}

	private void onBtnCommentCancelClicked() {
		hidePops();
	}

	/**
	 * responseId is 0 for a new comment from the OK button and the target comment's id for a
	 * reply. Empty text only shows a prompt. An anonymous user posts with user id 0 and an empty
	 * name. The worker runs loadCommentDetail on the returned items before reporting, so
	 * handleCommentPostResult can draw the new row with its photo at once.
	 */
	private void onBtnCommentOKClicked(String text, final int responseId) {
		if (text.length() <= 0) {
			Toast.makeText(this, "请输入评论内容", Toast.LENGTH_LONG).show();
		} else {
			final String commentText = text;
			showProcessDialog("发表评论", "正在提交，请稍等...");

			checkCommentCreateInfo();

			Thread thread = new Thread(new Runnable() {
				public void run() {
					CommentPostQuery query = new CommentPostQuery();
					query.setNewsid(String.valueOf(id));
					if (State.getInstance().isLogin()) {
						query.setUserid(State.getInstance().getUser().getId());
						query.setName(State.getInstance().getUser().getCommentName());
					} else {
						query.setUserid(0);
						query.setName("");
					}

					query.setResponseId(responseId);
					query.setContent(commentText);

					boolean ret = query.doPost();
					if (ret) {
						JSONObject result = query.getResultObj();
						if (result != null) {
							if (result.has("Items")) {
								try {
									JSONArray items = result
											.getJSONArray("Items");
									for (int j = 0; j < items.length(); j++) {
										JSONObject obj = items
												.getJSONObject(j);
										loadCommentDetail(obj);
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}

					Message msg = new Message();
					msg.what = MSGID_COMMENT_POSTED;
					msg.arg1 = ret ? 1 : 0;
					msg.obj = query;
					handler.sendMessage(msg);
				}
			});
			thread.start();
		}
	}

	/**
	 * The more button toggles its panel: a tap while the panel is open closes it, and otherwise it
	 * opens above the mask with the selected icon.
	 */
	private void onBtnMoreClicked() {
		if (moreLayout.getVisibility() == View.VISIBLE) {
			hidePops();
		} else {
			hidePops();
			btnMore.setImageResource(R.drawable.news_detail_more_selected);
			maskframe.setVisibility(View.VISIBLE);
			moreLayout.setVisibility(View.VISIBLE);
		}
	}

	private void onBtnSearchClicked() {
		hidePops();
		Intent intent = new Intent(this, UserSearchActivity.class);
		startActivity(intent);
	}

	/**
	 * The tag is set only when the promoted item loaded. Until then it is null, and a tap does
	 * nothing.
	 */
	private void onBtnSpreadClicked() {
		Object tag = spread.getTag();
		if (tag != null && tag instanceof String) {
			int id = Integer.parseInt((String) tag);
			Intent intent = new Intent(this, InterestDetailActivity.class);
			intent.putExtra("id", id);
			startActivity(intent);
		}
	}

	/**
	 * The font setting steps within 0 to 3, and each change reloads the page with the matching
	 * pixel size. For example, 0 stays 0 here.
	 */
	private void onBtnFontSubClicked() {
		int s = State.getInstance().getCommonSettingItemValue("fontSize");
		if (s > 0) {
			s--;
			State.getInstance().setCommonSettingItemValue("fontSize", s);
			reloadWebContent();
		}
	}

	/**
	 * The upper end is 3, which reloadWebContentEx maps to 24 px.
	 */
	private void onBtnFontAddClicked() {
		int s = State.getInstance().getCommonSettingItemValue("fontSize");
		if (s < 3) {
			s++;
			State.getInstance().setCommonSettingItemValue("fontSize", s);
			reloadWebContent();
		}
	}

	/**
	 * Passes the decoded header bitmap itself to the viewer with type 1. Images tapped inside the
	 * page go through JavascriptInterface with type 2 and their URL instead.
	 */
	private void onBtnImageClicked() {
		if (item != null) {
			if (item.has("LIMG")) {
				try {
					Bitmap bmp = (Bitmap) item.get("LIMG");
					Intent intent = new Intent(NewsDetailActivity.this,
							ImageViewerActivity.class);
					intent.putExtra("type", 1);
					intent.putExtra("IMG", bmp);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Looks up the tapped comment by the id in the row's tag, puts the commenter's name in the
	 * reply hint and the comment id in the reply box's tag, which the send action parses. The
	 * reply panel opens even when the lookup finds nothing.
	 */
	private void onCommentItemClicked(View v) {
		String idStr = (String) v.getTag();
		int id = Integer.valueOf(idStr);
		JSONObject object = searchCommentItemById(id);
		if (object != null) {
			try {
				replyCommentEditText.setHint("回复："
						+ object.getString("UserName"));
				replyCommentEditText.setTag(String.format("%d", object.getInt("Id")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		maskframe.setVisibility(View.VISIBLE);
		replyLayout.setVisibility(View.VISIBLE);
		replyLayout.bringToFront();

		replyCommentEditText.requestFocus();

		Configuration config = getResources().getConfiguration();
		if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			replyCommentEditText.requestFocusFromTouch();
		} else {
			replyCommentEditText.requestFocus();
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.toggleSoftInput(InputMethodManager.SHOW_FORCED,
							InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Searches the server's comments before the session's added ones and returns the first entry
	 * whose "Id" matches, or null.
	 */
	private JSONObject searchCommentItemById(int commentId) {
		JSONObject ret = null;
		JSONArray comms = null;

		ArrayList<JSONObject> searchArray = new ArrayList<JSONObject>();

		if (item != null || addedComments != null) {
			try {
				if (this.item.has("CommentList")) {
					comms = this.item.getJSONArray("CommentList");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			if (comms != null) {
				for (int i = 0; i < comms.length(); i++) {
					try {
						searchArray.add(comms.getJSONObject(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			if (addedComments != null) {
				for (int i = 0; i < addedComments.size(); i++) {
					searchArray.add(addedComments.get(i));
				}
			}

			if (searchArray != null) {
				for (int i = 0; i < searchArray.size(); i++) {
					try {
						JSONObject o = searchArray.get(i);
						int itemId = o.getInt("Id");
						if (itemId == commentId) {
							ret = o;
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Back closes an open pop-up and reports the key as handled. Otherwise false leaves it to the
	 * base class.
	 */
	@Override
	protected boolean onKeyDownBack() {
		if (maskframe.getVisibility() == View.VISIBLE) {
			hidePops();
			return true;
		}

		return false;
	}

	protected boolean isScrollTouchUp = true;

	/**
	 * Records whether the finger is lifted from the scroll view. Returning false lets the scroll
	 * view handle the touch as usual.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == this.mainContainer) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				this.isScrollTouchUp = true;
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				this.isScrollTouchUp = false;
			}
		}
		return false;
	}

	private boolean isTop() {
		return mainContainer.getScrollY() < 50;
	}

	private boolean isBottom() {
		return mainContainer.getScrollY() == mainContainer.getChildAt(mainContainer.getChildCount() - 1).getBottom()
				+ mainContainer.getPaddingBottom() - mainContainer.getHeight();
	}

	private void onScrollUp() {
		if (isTop()) {
			topBar.setVisibility(View.VISIBLE);
			mainContainer.fullScroll(View.FOCUS_UP);
		} else {
			topBar.setVisibility(View.GONE);
		}
	}

	private void onScrollDown() {
	}

	private void startScrollCheckThread() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					if (State.getInstance().getCommonSettingItemValue("autoFullScreen") == 1
							&& isScrollTouchUp) {
						Message msg = new Message();
						msg.what = MSGID_SCROLL_CHECK;
						handler.sendMessage(msg);
					}

					try {
						Thread.sleep(300, 0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Routes every link followed inside the article to GeneralWebActivity. It also reports page
	 * completion so the load can finish.
	 */
	private class ContentWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = new Intent(NewsDetailActivity.this,
					GeneralWebActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
			// Returning true keeps the article WebView from navigating away itself.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageFinished(view, url);

			// html加载完成之后，添加监听图片的点击js函数
			addImageClickListner();

			// After the content is visible, later reloads for font size or night mode still set
			// the flag but skip onLoadFinished, so the sections are not rebuilt.
			isWebViewLoadFiished = true;
			if (mainContainer.getVisibility() != View.VISIBLE) {
				onLoadFinished();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

		}
	}

	/**
	 * 打开图片
	 */
	public class JavascriptInterface {

		/**
		 * The activity's context, used to start the image viewer from page script calls.
		 */
		private Context context;

		public JavascriptInterface(Context context) {
			this.context = context;
		}

		/** Opens the clicked image from the web page in the image viewer */
		@android.webkit.JavascriptInterface
		public void openImage(String img) {
			Intent intent = new Intent(context, ImageViewerActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("IMG", img);
			context.startActivity(intent);
			System.out.println(img);
		}
	}

	/**
	 * Stores the toggle as 1 or 0 under "nightMode" and reapplies the theme at once.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == toggleNightMode) {
			State.getInstance().setCommonSettingItemValue("nightMode", isChecked ? 1 : 0);
			resetNightModeV2();
		}
	}

	/**
	 * Recolours the window, bars, title, related rows and comment area. The window colours follow
	 * the stored setting, while the top bar and byline follow the nightMode argument. The page is
	 * rebuilt without resize so its new CSS colours apply. Comment rows are rebuilt because their
	 * colours and separator drawables are fixed when each row is created.
	 */
	@Override
	protected void childSetNightMode(boolean nightMode) {
		super.childSetNightMode(nightMode);

		int bgColor = Color.rgb(245, 245, 245);
		int txtColor = Color.rgb(76, 76, 76);
		if (State.getInstance().getCommonSettingItemValue("nightMode") == 1) {
			bgColor = Color.rgb(37, 37, 37);
			txtColor = Color.rgb(134, 134, 134);
		}

		this.getWindow().getDecorView().setBackgroundColor(bgColor);

		if (nightMode) {
			topBar.setBackgroundResource(R.drawable.shape_newsdetail_title_back_nightmode);
			((TextView) topBar.findViewById(R.id.textView6)).setTextColor(Color.rgb(135, 135, 135));
			((TextView) mainContainer.findViewById(R.id.textView2))
					.setTextColor(Color.rgb(135, 135, 135));
		} else {
			topBar.setBackgroundResource(R.drawable.shape_newsdetail_title_back);
			((TextView) topBar.findViewById(R.id.textView6)).setTextColor(Color.rgb(8, 152, 202));
			((TextView) mainContainer.findViewById(R.id.textView2)).setTextColor(Color.rgb(162, 162, 162));
		}

		this.title.setBackgroundColor(bgColor);
		this.title.setTextColor(txtColor);

		this.content.setBackgroundColor(bgColor);

		// load again because web.
		this.reloadWebContentEx(false);

		this.relatedTitle.setTextColor(txtColor);
		int count = this.related.getChildCount();
		for (int i = 0; i < count; i++) {
			// Finds each related row's title by the id that createRelatedItemView gave it.
			TextView tv = (TextView) this.related.getChildAt(i).findViewById(R.id.textView1);
			if (tv != null) {
				tv.setTextColor(txtColor);
			}
		}

		this.commentsTitle.setTextColor(txtColor);

		this.refreshCommentList();
	}

	/**
	 * Moves to the id right after the current one in ids. For example, with ids [5, 8, 9] and id
	 * 8, the next position is 2 and id 9 loads. With id 9 the position is 3, equal to the size, so
	 * nothing happens; an id not in the list also changes nothing. It always returns false.
	 */
	@Override
	protected boolean onFlingLeft(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		if (ids == null || ids.size() == 0) {
			return false;
		}

		int nextPos = -1;

		for (int i = 0; i < ids.size(); i++) {
			if (ids.get(i) == this.id) {
				nextPos = i + 1;
				break;
			}
		}

		if (nextPos > 0 && nextPos < ids.size()) {
			this.id = ids.get(nextPos);
			startLoad();
		}

		return false;
	}

	@Override
	protected boolean onFlingRight(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// A right fling always closes the article.
		finish();
		return false;
	}

	/**
	 * Runs the share for the platform code recorded by the share dialog. Unknown codes are
	 * ignored.
	 */
	@Override
	public void onPlatformClicked(int platformId) {
		switch (platformId) {
		case NewsDetailShareDialog.PLATFORM_WECHAT:
			shareByWechat();
			break;
		case NewsDetailShareDialog.PLATFORM_WECHATCIRCLE:
			shareByWechatCircle();
			break;
		case NewsDetailShareDialog.PLATFORM_SINAWEIBO:
			shareBySinaWeibo();
			break;
		case NewsDetailShareDialog.PLATFORM_QQ:
			shareByQQ();
			break;
		case NewsDetailShareDialog.PLATFORM_YOUDAO:
			shareByYoudao();
			break;
		case NewsDetailShareDialog.PLATFORM_EVERNOTE:
			shareByEvernote();
			break;	
		case NewsDetailShareDialog.PLATFORM_LINKEDIN:
			shareByLinkedin();
			break;	
		case NewsDetailShareDialog.PLATFORM_MAIL:
			shareByMail();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Shares as a web page with the article's text, title and link. An image URL is set only when
	 * "TitleImage" is non-empty.
	 */
	private void shareByWechat(){
		Wechat.ShareParams sp = new Wechat.ShareParams();
		String url = "";
		try {
			url = item.getString("TitleImage");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(url!=null && url.length()>0){
			sp.setImageUrl(url); 
		}
		
	    
		sp.setText(getShareText());
		sp.setTitle(getShareTitle());
        sp.setUrl(getShareUrl());
        sp.setShareType(Platform.SHARE_WEBPAGE);
        Platform wechat = ShareSDK.getPlatform(this, Wechat.NAME);
        shareByPlatform(wechat, sp);
	}
	
	/**
	 * Same parameters as the chat share, sent to the moments platform instead.
	 */
	private void shareByWechatCircle(){
		Wechat.ShareParams sp = new Wechat.ShareParams();
		String url = "";
		try {
			url = item.getString("TitleImage");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(url!=null && url.length()>0){
			sp.setImageUrl(url); 
		}
		

		sp.setText(getShareText());
		sp.setTitle(getShareTitle());
        sp.setUrl(getShareUrl());
        sp.setShareType(Platform.SHARE_WEBPAGE);
        Platform wechat = ShareSDK.getPlatform(this, WechatMoments.NAME);
        shareByPlatform(wechat, sp);
	}
	
	private void shareBySinaWeibo(){
		Platform.ShareParams sp = new Platform.ShareParams();
		String summary = "";
		try {
			summary = item.getString("Summary");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The post text joins the title in brackets, the summary and the article link into one
		// string.
		sp.setText(String.format("《%s》 %s (分享⾄  @新闻速递) %s", getShareTitle(), summary, getShareTitleUrl()));
		sp.setTitle(getShareTitle());
		sp.setTitleUrl(getShareTitleUrl());
        String imageString = null;
        try {
			imageString = item.getString("TitleImage");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        // A "TitleImage" longer than 10 characters is sent as an image URL; otherwise a local
        // image from prepareShareImage is attached.
        if(imageString !=null && imageString.length()>10){
        	sp.setImageUrl(imageString);
        }else{
        	sp.setImagePath(prepareShareImage());
        }
      
        sp.setShareType(Platform.SHARE_TEXT);
        Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);		
		shareByPlatform(weibo, sp);
	}
	
	/**
	 * QQ, Youdao, Evernote and LinkedIn each get the same text share with a local image; only the
	 * platform differs.
	 */
	private void shareByQQ(){
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setText(getShareText());
		sp.setTitle(getShareTitle());
		sp.setTitleUrl(getShareTitleUrl());       
        sp.setImagePath(prepareShareImage());
        sp.setShareType(Platform.SHARE_TEXT);
        Platform qq = ShareSDK.getPlatform(this, QQ.NAME);
        shareByPlatform(qq, sp);
	}
	
	private void shareByYoudao(){
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setText(getShareText());
		sp.setTitle(getShareTitle());
		sp.setTitleUrl(getShareTitleUrl());		
        sp.setImagePath(prepareShareImage());
        sp.setShareType(Platform.SHARE_TEXT);
        Platform youdao = ShareSDK.getPlatform(this, YouDao.NAME);
        shareByPlatform(youdao, sp);
	}
	private void shareByEvernote(){
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setText(getShareText());
		sp.setTitle(getShareTitle());
		sp.setTitleUrl(getShareTitleUrl());		
        sp.setImagePath(prepareShareImage());
        sp.setShareType(Platform.SHARE_TEXT);
        Platform evernote = ShareSDK.getPlatform(this, Evernote.NAME);
        shareByPlatform(evernote, sp);
	}
	
	private void shareByLinkedin(){
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setText(getShareText());
		sp.setTitle(getShareTitle());
		sp.setTitleUrl(getShareTitleUrl());		
        sp.setImagePath(prepareShareImage());
        sp.setShareType(Platform.SHARE_TEXT);
        Platform linkedin = ShareSDK.getPlatform(this, LinkedIn.NAME);
        shareByPlatform(linkedin, sp);
	}	
	
	/**
	 * The mail body holds the title, the raw "Content" and the article link. Content longer than
	 * 700 characters is cut to its first 700 followed by "......"; for example, 1000 characters
	 * become 700 plus six dots.
	 */
	private void shareByMail(){
		Platform.ShareParams sp = new Platform.ShareParams();
		
		String contentText = "";
		try {
			contentText = item.getString("Content");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(contentText.length()>700){
			contentText = contentText.substring(0, 700);
			contentText += "......";
		}

		String url = "http://m.news-site.example/article/"
				+ String.valueOf(id) + ".html";
		
		String shareTextString = String.format("我在新闻速递客户端发现一篇新闻：【%s】，与你分享。\n%s\n详情请点击：%s", getShareTitle(), contentText, url);
		sp.setText(shareTextString);
		sp.setTitle(String.format("分享新闻速递新闻【%s】", getShareTitle()));
		sp.setTitleUrl(getShareTitleUrl());		
        sp.setImagePath(prepareShareImage());
        sp.setShareType(Platform.SHARE_TEXT);
        Platform mail = ShareSDK.getPlatform(this, Email.NAME);
        shareByPlatform(mail, sp);
	}
	
	/**
	 * Shows a progress dialog, makes this activity the result listener, turns off the SDK's short
	 * link conversion for this platform through its dev info, then starts the share. The progress
	 * dialog is closed in onComplete, onError or onCancel.
	 */
	private void shareByPlatform(Platform plat, Platform.ShareParams sp){
		showProcessDialog("", "正在进行分享操作...");
        plat.setPlatformActionListener(this);

        // disable short link conversion
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("ShortLinkConversationEnable", false);
        ShareSDK.setPlatformDevInfo(plat.getName(), map);
        
        plat.share(sp);
	}
	
	private String getShareTitle(){
		String title = "";
		try {
			title = item.getString("Title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return title;
	}
	
	/**
	 * Link to the article page built from the current id. getShareUrl returns the same value.
	 */
	private String getShareTitleUrl(){
		return "http://m.news-site.example/article/"
				+ String.valueOf(id) + ".html";
	}
	
	private String getShareUrl(){
		return getShareTitleUrl();
	}

	/**
	 * Title, summary and link joined into one share text. A missing summary leaves it empty.
	 */
	private String getShareText(){
		String title = getShareTitle();
		String summary = "";
		try {
			summary = item.getString("Summary");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = "http://m.news-site.example/article/"
				+ String.valueOf(id) + ".html";

		return title + " "
				+ summary + " 分享⾄@新闻速递, url为：" + url;
	}
	
	/**
	 * When the share dialog closes, a platform id other than -1 means one was picked, and it is
	 * posted as MSGID_SHARE_SEND so the share starts after the dialog is gone. The share icon is
	 * reset in every case.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		btnShare.setImageResource(R.drawable.news_detail_share);
		if(shareDialog != null){
			if(shareDialog.platformId !=-1){
				Message msg = new Message();
				msg.what = MSGID_SHARE_SEND;
				msg.arg1 = shareDialog.platformId;
				handler.sendMessage(msg);
			}
		}
		shareDialog = null;
		
		stopProcessDialog();
	}
	
	//PlatformActionListener 
	@Override
	public void onCancel(Platform platform, int action) {
		
		stopProcessDialog();
	}
	/**
	 * Shows the success tip for every platform except the two chat platforms and email. Sina Weibo
	 * counts only when the result map's string form is longer than 2 characters; an empty map
	 * prints as "{}" and shows no tip.
	 */
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		stopProcessDialog();
		String name = platform.getName();
		if(!name.equals(Wechat.NAME) && !name.equals(WechatMoments.NAME) && !name.equals(Email.NAME) && 
				(!name.equals(SinaWeibo.NAME) || res.toString().length()>2)){
			Message msg = new Message();
			msg.what = MSGID_SHARE_SUCCESS;
			handler.sendMessage(msg);
		}
	}
	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		// Any share error closes the progress dialog and posts a failure toast through the
		// handler.
		stopProcessDialog();
		
		Message msg = new Message();
		msg.what = MSGID_SHARE_FAILED;
		handler.sendMessage(msg);
	}

	/**
	 * Closes a share dialog that is still open, closes the progress dialog and confirms the share.
	 */
	public void showShareSucessTip(){
		if(shareDialog != null){
			shareDialog.cancel();
		}
		stopProcessDialog();
		Toast.makeText(this, "分享成功！", Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// No progress dialog stays open while the activity is paused.
		stopProcessDialog();
	}
}
