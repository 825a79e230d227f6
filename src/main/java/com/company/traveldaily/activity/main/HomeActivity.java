/*
 * Runs the app's home screen: a sliding container holds a centre pane with the current news
 * fragment, a user pane on the right and a settings pane on the left, where a paged drag-and-drop
 * grid lists the news types. onCreate finds the views, wires the listeners and builds the panes.
 * The first pre-draw pass then measures the screen, sizes every pane and starts a background load
 * of news types. Those results come back as handler messages, which onMessage sorts by MSGID
 * value. Tapping a grid item replaces the fragment in layout_home_container and updates the shared
 * fragment field. Dragging grid items saves their order to newstypes.json, and later loads prefer
 * that saved list.
 */
package com.company.traveldaily.activity.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ca.laplanete.mobile.pageddragdropgrid.DragDropGrid;
import ca.laplanete.mobile.pageddragdropgrid.OnPageChangedListener;
import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.base.baseActivity;
import com.company.traveldaily.activity.user.UserCenterActivity;
import com.company.traveldaily.activity.user.UserCollectionActivity;
import com.company.traveldaily.activity.user.UserLoginActivity;
import com.company.traveldaily.activity.user.UserMessageActivity;
import com.company.traveldaily.activity.user.UserOfflinedownActivity;
import com.company.traveldaily.activity.user.UserSearchActivity;
import com.company.traveldaily.activity.user.UserSettingActivity;
import com.company.traveldaily.fragment.main.CommentFragment;
import com.company.traveldaily.fragment.main.HomeFragment;
import com.company.traveldaily.fragment.main.News2Fragment;
import com.company.traveldaily.fragment.main.News3Fragment;
import com.company.traveldaily.fragment.main.NewsFragment;
import com.company.traveldaily.fragment.main.PullToRefreshViewPagerNewsFragment;
import com.company.traveldaily.fragment.main.SummitFragment;
import com.company.traveldaily.fragment.main.baseFragment;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.base.staticQuery;
import com.company.traveldaily.query.newstype.NewstypeListQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.state.User;
import com.company.traveldaily.utils.Configuration;
import com.company.traveldaily.utils.ImageUtils;
import com.company.traveldaily.view.main.Item;
import com.company.traveldaily.view.main.NewsTypePagedDragDropGridAdapter;
import com.company.traveldaily.view.main.TravelDailyViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the gesture listener for the pane flings, as the fragments' callback for loading,
 * error and shown states, as the click listener for the user counters and grid items, and as the
 * grid's reorder callback.
 */
public class HomeActivity extends baseActivity implements GestureDetector.OnGestureListener, baseFragment.FragmentCommView, View.OnClickListener, DragDropGrid.DragDropGridCallback {
	/**
	 * onFling compares the fling speed in pixels per second against FLING_MIN_VELOCITY, but it
	 * computes its travel threshold from the screen width.
	 */
	private static final int FLING_MIN_DISTANCE = 150, FLING_MIN_VELOCITY = 100;
	private GestureDetector gestureDetector;
	private ViewTreeObserver viewTreeObserver;
	private LayoutInflater layoutInflater;
	private TravelDailyViewGroup travelDailyViewGroup;
	private RelativeLayout menuLayout;
	private LinearLayout mainContainerLayout;
	private View userView, homeView, settingView;
	private ListView userListView;
	private ImageView menuImageUser, menuImageSetting;
	/**
	 * distance is the width of each side pane (window width minus the user icon's width) and
	 * menuWidth is that icon's width. Both stay zero until the first pre-draw pass measures them.
	 */
	private int distance, menuWidth, windowWidth;
	/**
	 * Makes the pre-draw listener do its sizing and its news-type load once, even though it fires
	 * before every frame.
	 */
	private boolean hasMeasured = false;
	protected ProgressDialog progressDialog = null;
	
	/**
	 * Message ids that onMessage dispatches on; background threads post them so their results are
	 * applied on the UI thread.
	 */
	public static final int MSGID_GETNEWSTYPE = 1;
	public static final int MSGID_USER_PHOTO_LOADED = 3;
	public static final int MSGID_LOADING_TICK = 4;
	public static final int MSGID_DRAG_STOPPED = 5;
	
	/**
	 * Array of news-type JSON objects, each with an integer "Id". It is null until the first load;
	 * switchToNewstype and onPositionChanged iterate over it.
	 */
	private JSONArray newstypeItems = null;
	private Button userLoginButton;
	private TextView homeTitle = null;
	/**
	 * The fragment now shown in the home container. Menu, fling, night-mode, retry and back
	 * handling all call it, so it must be set before any of them run.
	 */
	private baseFragment fragment = null;
	private RelativeLayout layerNetworkError = null;
	private RelativeLayout layerLoading = null;
	private ImageView userIcon = null;
	/**
	 * The loading-dots ticker. startLoadingThread keeps it to one per activity, and onDestroy
	 * interrupts it.
	 */
	private Thread loadingThread = null;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult routes each one to its own
	 * handler.
	 */
	static final int REQID_LOGIN = 1;
	static final int REQID_USERPROFILE = 2;
	
	/**
	 * Bundle key under which the grid's current page survives recreation.
	 */
	private String CURRENT_PAGE_KEY = "CURRENT_PAGE_KEY";
	
	private PagedDragDropGrid gridview = null;
	private NewsTypePagedDragDropGridAdapter gridViewAdapter = null;
	private ScrollView gridviewScroll = null;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setTitle("TravelDaily");
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        // The order matters: addListeners and initViews use the views that findViews looks up, and
        // initViews adds the panes to the container.
        findViews();
        addListeners();
        initViews();
        
        // The home fragment is the starting page. setCommView gives it this activity, so it can
        // report loading, errors and readiness back here.
        fragment = new HomeFragment();
        fragment.setCommView(this);
		getSupportFragmentManager().beginTransaction().add(R.id.layout_home_container, fragment).commit();
		
		// Reads the icon width that initViews has just set, so this call must follow initViews.
		RefreshUserView();
		
		gridview = (PagedDragDropGrid) findViewById(R.id.gridview);
    	gridViewAdapter = new NewsTypePagedDragDropGridAdapter(this, gridview);
        gridview.setAdapter(gridViewAdapter);
        // Grid item clicks arrive in onClick, where they are recognised by their Item tag.
        // Reorders arrive in onPositionChanged through the callback.
        gridview.setClickListener(this);
        gridview.setCallback(this);
        gridview.setBackgroundColor(Color.TRANSPARENT);
        
        // Page changes need no handling here; onSaveInstanceState reads the current page straight
        // from the grid.
        gridview.setOnPageChangedListener(new OnPageChangedListener()
        {
        	public void onPageChanged(PagedDragDropGrid sender, int newPageNumber)
        	{
        	}
        });
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The user's name, counts and photo are rebuilt on every resume, and night mode is
		// reapplied.
		RefreshUserView();
		
		resetNightMode();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// Returns the grid to the page that onSaveInstanceState stored under the same key.
		int savedPage = savedInstanceState.getInt(CURRENT_PAGE_KEY);
		gridview.restoreCurrentPage(savedPage);
	}

	// Save currently selected pane
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(CURRENT_PAGE_KEY, gridview.currentPage());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		// Only the first back press (repeat count 0) while a side pane is open takes this path. It
		// closes the pane and skips the superclass; every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0
				&& travelDailyViewGroup.isMenuOpened) {// close
													// MenuView
			travelDailyViewGroup.closeMenu();
			fragment.resetListScrollEnable(true);
			processed = false;
		} else
			processed = super.onKeyDown(keyCode, event);

		return processed;
	}
	
	/**
	 * Inflates the three panes and then looks up each child inside its own pane, since the panes
	 * are not yet in the activity's hierarchy.
	 */
	private void findViews() {
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		userView = layoutInflater.inflate(R.layout.home_view_user,
				travelDailyViewGroup);
		homeView = layoutInflater.inflate(R.layout.home, 
				travelDailyViewGroup);
		settingView = layoutInflater.inflate(
				R.layout.home_view_setting, travelDailyViewGroup);
		travelDailyViewGroup = (TravelDailyViewGroup) findViewById(R.id.layout_traveldaily_home_viewgroup);
		menuImageUser = (ImageView) homeView
				.findViewById(R.id.home_image_user);
		menuImageSetting = (ImageView) homeView
				.findViewById(R.id.home_image_setting);
		menuLayout = (RelativeLayout) homeView.findViewById(R.id.menu_layout);
		mainContainerLayout = (LinearLayout) homeView.findViewById(R.id.home_main_container_layout);
		layerNetworkError = (RelativeLayout) homeView.findViewById(R.id.layer_no_network);
		layerLoading = (RelativeLayout) homeView.findViewById(R.id.layer_loading);
		homeTitle = (TextView) homeView.findViewById(R.id.home_title_text);
		gridviewScroll = (ScrollView) settingView.findViewById(R.id.scrollView1);
		userListView = (ListView) userView.findViewById(R.id.listView1);
		userLoginButton = (Button) userView.findViewById(R.id.btn_user_login);
		userIcon = (ImageView)userView.findViewById(R.id.imageView1);
	}
	
	private void addListeners() {
		homeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap on the home pane closes the menu only when the container is scrolled a
				// full pane width either way. A scroll of at least distance shows the user pane;
				// one of at most -distance shows the settings pane.
				if (travelDailyViewGroup.getScrollX() >= distance || travelDailyViewGroup.getScrollX() <= -distance) {
					travelDailyViewGroup.closeMenu();
					fragment.resetListScrollEnable(true);
				}
			}
		});
		// The user icon opens the right-hand user pane with showMenu(false). While a menu is open,
		// the icon closes it only when that menu is the user pane, not the left settings pane.
		// List scrolling in the fragment is disabled whenever a pane is open.
		menuImageUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 如果没显示则显示，显示则关闭
				if (!travelDailyViewGroup.isMenuOpened) {
					travelDailyViewGroup.showMenu(false);
					fragment.resetListScrollEnable(false);
				} else {
					if(!travelDailyViewGroup.isLeftMenuOpen) {
						travelDailyViewGroup.closeMenu();
						fragment.resetListScrollEnable(true);
					}
				}
			}
		});
		// Mirrors the user icon for the left settings pane: showMenu(true) opens it, and a second
		// tap closes it only if the left pane is the one open.
		menuImageSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果没显示则显示，显示则关闭
				if (!travelDailyViewGroup.isMenuOpened) {
					travelDailyViewGroup.showMenu(true);
					fragment.resetListScrollEnable(false);
				} else {
					if(travelDailyViewGroup.isLeftMenuOpen) {
						travelDailyViewGroup.closeMenu();
						fragment.resetListScrollEnable(true);
					}
				}
			}
		});
		
		// Gives the anonymous listeners below a reference to the activity for building intents.
		final HomeActivity activity = this; 
		
		userLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(activity, UserLoginActivity.class);
					// The login screen's answer comes back through onActivityResult under
					// REQID_LOGIN.
					startActivityForResult(intent, REQID_LOGIN);
				}
		});
		
		userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent;
				// Each position matches the order of the rows built in getData; the comment on
				// each case names its row.
				switch (position) { 
				case 0: //search 
					intent = new Intent(HomeActivity.this, UserSearchActivity.class);  
					startActivity(intent); 
					break; 
				case 1: //collection 
					intent = new Intent(HomeActivity.this, UserCollectionActivity.class);  
					startActivity(intent); 
					break; 
				case 2: //night mode 
					// Toggles the stored setting between 0 and 1, so any non-zero value is treated
					// as on and becomes 0. resetNightMode then recolours the screen, and
					// invalidateViews redraws the list rows.
					int nm = State.getInstance().getCommonSettingItemValue("nightMode");
					if(nm == 0) {
						State.getInstance().setCommonSettingItemValue("nightMode", 1);
					} else {
						State.getInstance().setCommonSettingItemValue("nightMode", 0);
					}
					resetNightMode();
					userListView.invalidateViews();
					break; 
				case 3: //offline 
					intent = new Intent(HomeActivity.this, UserOfflinedownActivity.class);  
					startActivity(intent); 
					break; 
				case 4: //setting 
					intent = new Intent(HomeActivity.this, UserSettingActivity.class);  
					startActivity(intent); 
					break; 
				} 
			} 
		}); 
		
		userIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The avatar opens the user centre only for a logged-in user; the result returns
				// under REQID_USERPROFILE.
				if(State.getInstance().isLogin()) {
					Intent intent = new Intent(activity, UserCenterActivity.class);
					startActivityForResult(intent, REQID_USERPROFILE);
				}
			}
		});
		
		// Both the text and the image on the no-network layer ask the current fragment to retry.
		layerNetworkError.findViewById(R.id.textView1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reLoad();
			}
		});
		
        layerNetworkError.findViewById(R.id.imageView1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reLoad();
			}
		});
        
        //评论
    	TextView v = (TextView)userView.findViewById(R.id.textView3);
    	// The four counter labels on the user pane share this activity's onClick: textView3 and
    	// textView4 open the comment page, textView5 and textView6 open the message page.
    	v.setClickable(true);
    	v.setOnClickListener(this);
    	
    	v = (TextView)userView.findViewById(R.id.textView4);
    	v.setClickable(true);
    	v.setOnClickListener(this);
    	
    	v = (TextView)userView.findViewById(R.id.textView5);
    	v.setClickable(true);
    	v.setOnClickListener(this);
    	
    	v = (TextView)userView.findViewById(R.id.textView6);
    	v.setClickable(true);
    	v.setOnClickListener(this);
	}
	
	private void initViews() {
		gestureDetector = new GestureDetector(this);
		// The panes are added as home, user, then settings; onDown later places the two side panes
		// off-screen.
		travelDailyViewGroup.addView(homeView);
		travelDailyViewGroup.addView(userView);
		travelDailyViewGroup.addView(settingView);
		
		setListViewHeightBaseOnChildren(userListView);
		// The keys "img" and "title" in each row map bind to the row's image view and text view.
		userListView.setAdapter(new UserSettingListAdapter(this, getData(), R.layout.home_user_list_item, 
                new String[] {"img","title"},
                new int[] {R.id.item_imageView, R.id.item_textV}));
		// Registers the pre-draw listener; sizes that depend on measured views cannot be read
		// before the first layout.
		getMenuImageUserWidth();
		
		// Makes the top menu bar exactly one screen wide.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				getWindowManager().getDefaultDisplay().getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		menuLayout.setLayoutParams(params);
		
		ViewGroup.LayoutParams ps = mainContainerLayout.getLayoutParams();
		ps.width = getWindowManager().getDefaultDisplay().getWidth();
		ps.height = getWindowManager().getDefaultDisplay().getHeight() - menuWidth;
		
		ps.height = getValidHeight() - menuWidth;
		
		ps.height = getValidHeight() - menuLayout.getHeight() - 120;
		
		// This last assignment is the one applied: the usable height, minus the menu bar's current
		// height, minus 160 px.
		ps.height = getValidHeight() - menuLayout.getHeight() - 160;
		mainContainerLayout.setLayoutParams(ps);
		
		ps = userIcon.getLayoutParams();
		// Makes the avatar a square two sevenths of the screen width. A screen 1080 px wide gives
		// 2160 / 7 = 308 px.
		ps.width = ps.height = getWindowManager().getDefaultDisplay().getWidth() *2 / 7;
		userIcon.setLayoutParams(ps);
	    
		State.getInstance().checkLoginStatus();
		
		// The offline prompt is shown before the loading ticker starts.
		OfflinePrompt();
		
		startLoadingThread();
	}
	
	private void initData() {
		initNewsType();
	}
	
	/**
	 * Keeps the offline dialog to one showing per activity instance.
	 */
	private boolean offlinePrompt = false;
	
	private void OfflinePrompt() {
		if(!hasNetwork() && !offlinePrompt) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage("网络不通，进入离线模式!");
		    builder.setTitle("提示");
		    builder.setIcon(android.R.drawable.ic_dialog_alert);
		    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
		    		dialog.dismiss();
		    		startLoadingThread();
		    	}
		    });
		    builder.create().show();
		    
		    offlinePrompt = true;
		}
	}
	
	private void initNewsType() {
		// Loads the news-type list off the UI thread. The query object itself travels in msg.obj,
		// and onNewsTypeMessage checks its error code on the UI thread.
		Thread thread = new Thread(new Runnable() { 
			public void run() {
				NewstypeListQuery query = new NewstypeListQuery();
				query.loadFromResource(HomeActivity.this);
				
				Message msg = new Message();
				msg.what = MSGID_GETNEWSTYPE;
				msg.obj = query;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}
	
	/**
	 * Builds the five user-menu rows in a fixed order: search, collection, night mode, offline
	 * download, settings. The position switch in the list's click listener depends on this order,
	 * so the two must change together.
	 */
	private List<Map<String, Object>> getData() { 
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(); 

        Map<String, Object> map = new HashMap<String, Object>(); 
        map.put("title", "搜索"); 
        map.put("img", R.drawable.home_user_search); 
        list.add(map); 
        
        map = new HashMap<String, Object>(); 
        map.put("title", "收藏"); 
        map.put("img", R.drawable.home_user_collection); 
        list.add(map); 
        
        map = new HashMap<String, Object>(); 
        map.put("title", "夜间模式"); 
        map.put("img", R.drawable.home_user_night_mode); 
        list.add(map); 
        
        map = new HashMap<String, Object>(); 
        map.put("title", "离线下载"); 
        map.put("img", R.drawable.home_user_offline); 
        list.add(map); 
        
        map = new HashMap<String, Object>(); 
        map.put("title", "设置"); 
        map.put("img", R.drawable.home_user_setting); 
        list.add(map); 
        
        return list; 
    }
	
	public void getMenuImageUserWidth() {
		viewTreeObserver = userView.getViewTreeObserver();
		viewTreeObserver
				.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						// Despite the method's name, this block does all the width-dependent
						// sizing. The listener stays registered and returns true so drawing goes
						// on, while hasMeasured lets the body run only once.
						if (!hasMeasured) {
							windowWidth = getWindowManager().getDefaultDisplay()
									.getWidth();
							int windowHeight = getWindowManager().getDefaultDisplay()
									.getHeight();
							menuWidth = menuImageUser.getWidth();
							
							int topbarHeight = menuImageSetting.getHeight();
							// A screen 1080 px wide with a 120 px user icon gives distance = 960.
							// The container, both side panes, the settings bar, the text block and
							// the grid all use this width.
							distance = windowWidth - menuWidth;
							travelDailyViewGroup.setDistance(distance);
							
							ViewGroup.LayoutParams layoutParams = userListView.getLayoutParams();
							// The user menu list takes three quarters of the pane width; 960 gives
							// 720.
							layoutParams.width = distance * 3 / 4;
							userListView.setLayoutParams(layoutParams);
							
							layoutParams = userView.findViewById(R.id.textView1).getLayoutParams();
							layoutParams.width = distance;
							userView.findViewById(R.id.textView1).setLayoutParams(layoutParams);
							
							RelativeLayout topBar = (RelativeLayout)settingView.findViewById(R.id.relativeLayout1);
							RelativeLayout.LayoutParams params =
									(RelativeLayout.LayoutParams)topBar.getLayoutParams();
									params.width = distance;
									topBar.setLayoutParams(params);
									
							LinearLayout txtBlock = (LinearLayout)settingView.findViewById(R.id.textViewBlock);
							layoutParams = txtBlock.getLayoutParams();
							layoutParams.width = distance;
							txtBlock.setLayoutParams(layoutParams);
							
							// The grid's scroll area is as wide as a pane. Its height starts at
							// the display height and then loses the settings top bar, the text
							// block, a fixed amount for some displays and the status bar.
							layoutParams = gridviewScroll.getLayoutParams();
							layoutParams.width = distance;
							layoutParams.height = getWindowManager().getDefaultDisplay()
									.getHeight() - topbarHeight;
							
							layoutParams.height -= txtBlock.getHeight();
							
							{
								for(int i = 0; i < 50; i++) {
									Log.d("height", String.format("%d", windowHeight));
								}
								
								
								// Only these three exact display heights have extra pixels taken
								// off; any other height has none.
								if(windowHeight == 1184) {
									layoutParams.height -= 10;
								} else if(windowHeight == 1776) {
									layoutParams.height -= 70;
								} else if(windowHeight == 1920) {
									layoutParams.height -= 70;
								}
								
							}
							
							Rect rect= new Rect();
		                    HomeActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect); 
		                    //状态栏 
		                    layoutParams.height -= rect.top;
		                    
		                    // The adapter is told that each grid page is one pane wide before any
		                    // items reach it.
		                    gridViewAdapter.setPageWidth(distance);
		                    
							gridviewScroll.setLayoutParams(layoutParams);
							
							//防止底部遮挡
							FrameLayout fl = (FrameLayout)HomeActivity.this.findViewById(R.id.layout_home_container);
							ViewGroup.LayoutParams flp = fl.getLayoutParams();
							// The home fragment's container gets the same final height as the grid
							// area.
							flp.height = layoutParams.height;
							fl.setLayoutParams(flp);
							
							// The flag is set before initData, so the news-type load starts only
							// once, after the page width is known.
							hasMeasured = true;
							
							initData();
						}
						return true;
					}
				});
	}
	
	/**
	 * Despite the name, this sets the list's height to the full display height; the child rows are
	 * never measured.
	 */
	public void setListViewHeightBaseOnChildren(ListView listView) {
		ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
		layoutParams.height = getWindowManager().getDefaultDisplay().getHeight();
		listView.setLayoutParams(layoutParams);
	}
	
	@Override 
	public boolean dispatchTouchEvent(MotionEvent ev) { 
		// Every touch passes through the gesture detector before normal dispatch. Pane flings are
		// therefore seen even over children that consume the touch, and the detector's return
		// value is ignored.
		gestureDetector.onTouchEvent(ev); 
		return super.dispatchTouchEvent(ev); 
	}
	
	@Override 
	public boolean onDown(MotionEvent e) {
		// On every touch-down the side panes are laid out off-screen: settings spans -distance to
		// 0 on the left, and the user pane spans the screen width to width + distance on the
		// right. Before the first measurement distance is 0, so both panes have zero width.
		settingView.measure(0, 0);
		settingView.layout(-distance, 0, 0,
		getWindowManager().getDefaultDisplay().getHeight());
		userView.measure(0, 0);
		userView.layout(getWindowManager().getDefaultDisplay().getWidth(), 0,
				distance + getWindowManager().getDefaultDisplay().getWidth(),
				getWindowManager().getDefaultDisplay().getHeight()); 
		return true; 
	}
	
	@Override 
	public void onShowPress(MotionEvent e) {}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) { 
		return false; 
	}
	
	@Override 
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { 
		return false; 
	} 
	
	@Override 
	public void onLongPress(MotionEvent e) {} 
	
	/**
	 * The current fragment gets the first chance to claim a fling, for example to page its own
	 * content. Otherwise a fling moves the panes only if its horizontal travel is over two fifths
	 * of the screen width and its speed is over FLING_MIN_VELOCITY. Returns false in every case.
	 */
	@Override 
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if(fragment != null && fragment.isFlingHandled(e1, e2, velocityX, velocityY)) {
			
		} else {
			// This local value hides the field of the same name. On a screen 1080 px wide the
			// threshold is 432 px.
			int distance = getWindowManager().getDefaultDisplay().getWidth() * 2 / 5;
			// Travel right to left opens the user pane when no menu is open, or closes the
			// settings pane when it is the open one.
			if(e1.getX() - e2.getX() > distance && Math.abs(velocityX) > FLING_MIN_VELOCITY) {// 向左滑动，判断是打开userview还是关闭settingview
				if (!travelDailyViewGroup.isMenuOpened) {
					travelDailyViewGroup.showMenu(false);
					fragment.resetListScrollEnable(false);
				} else {
					if(travelDailyViewGroup.isLeftMenuOpen) {
						travelDailyViewGroup.closeMenu();
						fragment.resetListScrollEnable(true);
					}
				}
			} else if (e2.getX() - e1.getX() > distance && Math.abs(velocityX) > FLING_MIN_VELOCITY) {// 向右滑动，判断是打开settingview还是关闭userview
				if (!travelDailyViewGroup.isMenuOpened) {
					travelDailyViewGroup.showMenu(true);
					fragment.resetListScrollEnable(false);
				} else {
					if(!travelDailyViewGroup.isLeftMenuOpen) {
						travelDailyViewGroup.closeMenu();
						fragment.resetListScrollEnable(true);
					}
				}
			}
			
			// The fragment is told the time of the fling only when this activity handled it.
			if(fragment != null)
				fragment.updateLastFlingTick();
		}
		
		return false;
	}
	
	@Override
	protected void onMessage(Message msg) {
		switch(msg.what) {
		case MSGID_GETNEWSTYPE:
			onNewsTypeMessage(msg);
			break;
		case MSGID_USER_PHOTO_LOADED:
			onUserPhotoLoaded(msg);
			break;
		case MSGID_LOADING_TICK:
			onLoadingTick(msg);
			break;
		case MSGID_DRAG_STOPPED:
			onDragStopped(msg);
			break;
		}
	}
	
	protected void onNewsTypeMessage(Message msg) { 
		NewstypeListQuery query = (NewstypeListQuery) msg.obj; 
		
		// On a failed load a long toast shows the error text and the grid keeps its current items.
		if(query.getErrCode() != errCode.S_OK) {
			Toast.makeText(this, errCode.ErrMsg1(query.getErrCode()), Toast.LENGTH_LONG).show();
			return;
		}
		
		JSONObject obj = query.getResultObj(); 
		JSONArray items = null; 
		
		try { 
			items = obj.getJSONArray("Items"); 
		} catch (JSONException e) { 
			e.printStackTrace(); return; 
		} 
		
		// A readable cache file replaces the loaded list entirely, so the grid shows the saved set
		// and order. The loaded items are used only when no such cache can be read.
		if(!loadCachedNewsTypes())
			newstypeItems = items;
		
		// The adapter is reset and set again on the grid, so the grid rebuilds its pages from
		// newstypeItems.
		gridViewAdapter.resetItems(newstypeItems); 
		gridview.setAdapter(gridViewAdapter);
		gridview.notifyDataSetChanged();
	}
	
	protected void onLoadingTick(Message msg) {
		TextView tv = (TextView)layerLoading.findViewById(R.id.textViewDots);
		String now = tv.getText().toString();
		// Each one-second tick adds a dot, up to three, and the next tick clears them: "" to "."
		// to ".." to "..." and back to "".
		if(now.length() < 3)
			now = now + ".";
		else 
			now = "";
		tv.setText(now);
	}
	
	private void onDragStopped(Message msg) {
		// Makes the view carried in msg.obj visible again; a null object is ignored.
		View v = (View)msg.obj;
		if(v != null)
			v.setVisibility(View.VISIBLE);
	}
	
	private void RefreshUserView() {
		final int w, h;
		ViewGroup.LayoutParams ps = userIcon.getLayoutParams();
		// The avatar is square, so its layout width serves as both sides. Configuration keeps the
		// width so the photo thread can size the download the same way.
		w = h = ps.width;
		
		boolean isLogin = State.getInstance().isLogin();
		Configuration.setUserPhotoWidth(w);
		
		User user = State.getInstance().getUser();
		
		if(isLogin) {
			userView.findViewById(R.id.textView1).setVisibility(View.VISIBLE);
			userView.findViewById(R.id.userinfoLayout).setVisibility(View.VISIBLE);
			userView.findViewById(R.id.btn_user_login).setVisibility(View.INVISIBLE);
		} else
		{
			userView.findViewById(R.id.textView1).setVisibility(View.INVISIBLE);
			userView.findViewById(R.id.userinfoLayout).setVisibility(View.INVISIBLE);
			userView.findViewById(R.id.btn_user_login).setVisibility(View.VISIBLE);
		}
		
		if(isLogin) {
			TextView v = (TextView)userView.findViewById(R.id.textView1);
			v.setText(user.getDisplayName());
		}
		
		if(isLogin) {
			TextView v = (TextView)userView.findViewById(R.id.textView3);
			int cc = user.getCommentCount();
			// Counts above 99 are capped, so 100 shows "99+" while 99 shows "99".
			if(cc > 99)
				v.setText("99+");
			else
				v.setText(String.valueOf(cc));
			
			v = (TextView)userView.findViewById(R.id.textView5);
			int mc = user.getMessageCount();
			if(mc > 99)
				v.setText("99+");
			else 
				v.setText(String.valueOf(mc));
		}
		
		// The default avatar is drawn first as a circle with a white border one twentieth of its
		// width, but at least 1 px; a 308 px icon gets a 15 px border. For a logged-in user the
		// photo thread may replace it later.
		Bitmap icon = ImageUtils.getImageFromResoure(getResources(), R.drawable.ic_default_user, w, h);
		if(icon != null) {
			int bwidth = w/20;
			if(bwidth <= 0)
				bwidth = 1;
			icon = ImageUtils.toCircleBitmap(icon, true, Color.rgb(255, 255, 255), bwidth);
		}
		
		if(icon != null)
			userIcon.setImageBitmap(icon);
		
		if(isLogin)
			startPhotoLoadThread();
		
		userListView.invalidateViews();
	}
	
	private void startPhotoLoadThread() {
		Thread thread = new Thread(new Runnable() { 
			public void run() {
				final User user = State.getInstance().getUser();
				// A photo already held in memory skips the download and goes straight to the
				// message. Any failed download, error code or decode returns quietly and leaves
				// the default avatar in place.
				if(user.hasMemPhoto())
					;
				else 
				{
					staticQuery query = new staticQuery(true, isShowLocalImageOnly());
					query.setUrl(user.getPhoto());
					
					if(!query.doGet())
						return;
					if(query.getErrCode() != errCode.S_OK)
						return;
					
					final String srcPath = query.getFullCachedPath();
					int w = Configuration.getUserPhotoWidth();
					// If no width has been recorded yet, 180 px is used, which gives a 180 / 20 =
					// 9 px border.
					if(w <= 0)
						w = 180;
					int bwidth = w/20;
					if(bwidth <= 0)
						bwidth = 1;
					Bitmap bmp = ImageUtils.getImage(srcPath, w, 0);
					if(bmp == null)
						return;
					bmp = ImageUtils.toCircleBitmap(bmp, true, Configuration.getUserPhotoBorderColor(), bwidth);
					// The circular bitmap is stored on the shared User object. The view is updated
					// only by onUserPhotoLoaded on the UI thread, which reads the bitmap back from
					// there.
					user.setPhotoBmp(bmp);
				}
				
				if(user.hasMemPhoto()) {
					Message msg = new Message();
					msg.what = MSGID_USER_PHOTO_LOADED;
					handler.sendMessage(msg);
				}
			}
		});
		thread.start();
	}
	
	protected void startLoadingThread() {
		// One ticker per screen: a second call (the offline prompt's OK) finds it running.
		if(loadingThread != null)
			return;
		Thread thread = new Thread(new Runnable() { 
			public void run() {
				// Posts a tick every second until onDestroy interrupts the thread.
				for(;;) {
					Message msg = new Message();
					msg.what = MSGID_LOADING_TICK;
					handler.sendMessage(msg);
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		thread.start();
		loadingThread = thread;
	}
	
	@Override
	protected void onDestroy() {
		// loadingThread is started from initViews during onCreate, so it is set by now;
		// interrupting it ends the ticker's sleep loop.
		loadingThread.interrupt();
		super.onDestroy();
	}
	
	public void onUserPhotoLoaded(Message msg) {
		final User user = State.getInstance().getUser();
		Bitmap icon = user.getPhotoBmp();
		userIcon.setImageBitmap(icon);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for any other request code are ignored.
		switch(requestCode)
		{
		case REQID_LOGIN:
			onLoginActivityResult(resultCode, data);
			break;
		case REQID_USERPROFILE:
			onProfileActivityResult(resultCode, data);
			break;
		}
	}

	protected void onLoginActivityResult(int resultCode, Intent data) {
		// Only a positive result code refreshes the user pane; zero or a negative code leaves it
		// as it is.
		if(resultCode > 0) {
			//已登录
			RefreshUserView();
		}
	}
	
	protected void onProfileActivityResult(int resultCode, Intent data) {
		if(resultCode > 0) {
			RefreshUserView();
		}
	}
	
	protected void switchToNewstype(long id) {
		final int TypeId = (int)id;
		JSONObject item = null;
		// Finds the news type whose "Id" equals the requested id. An entry that fails to parse is
		// logged and skipped. item stays null when nothing matches, for example for the home id 0,
		// which falls to the default HomeFragment. The loop expects newstypeItems to be loaded.
		for(int i = 0; i < newstypeItems.length() && item == null; i++) {
			try {
				JSONObject it = newstypeItems.getJSONObject(i);
				if(it.getInt("Id") == TypeId) {
					item = it;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		baseFragment frag;
		// The type id alone picks the fragment class. The ids listed share a layout class, and any
		// unlisted id shows the home fragment.
		switch(TypeId) 
		{
		case -3:
		case 21:
		case 29:
			frag = new News3Fragment(item);
			break;
		case 1:
		case 4:
		case 5:
		case 7:
		case 10:
		case 11:
		case 14:
			frag = new NewsFragment(item);
			break;
		case 2:
		case 3:
		case 9:
		case 16:
		case 17:
		case 18:
		case 82:
			frag = new News2Fragment(item);
			break;
		case 22:
			frag = new CommentFragment(item);
			break;
		case 23:
			frag = new PullToRefreshViewPagerNewsFragment(item);
			break;
		case 81:
			frag = new SummitFragment(item);
			break;
		default:
			frag = new HomeFragment();
			break;
		}
		
		if(frag != null) {
			frag.setCommView(this);
			android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// The new fragment replaces the old one in the container and becomes the shared
			// fragment field, so later menu, fling and night-mode calls reach it.
			transaction.replace(R.id.layout_home_container, frag);

			transaction.commit();
			
			fragment = frag;
		}
	}
	
	@Override
	public void showNoNetwork() {
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Hides the current fragment so that only the no-network layer shows in the container.
		transaction.hide(fragment);
		// The answer may come while the screen is stopped (its state saved), where commit throws.
		transaction.commitAllowingStateLoss();
		
		layerLoading.setVisibility(View.INVISIBLE);
		layerNetworkError.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void showLoading() {
		layerNetworkError.setVisibility(View.INVISIBLE);
		layerLoading.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void showMe(baseFragment fragment) {
		// Only the fragment now shown may clear the overlays. A late callback from a replaced
		// fragment is ignored.
		if(fragment == this.fragment) 
		{
			layerNetworkError.setVisibility(View.INVISIBLE);
			layerLoading.setVisibility(View.INVISIBLE);
			
			android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.show(fragment);
			transaction.commitAllowingStateLoss();
		}
	}
	
	public void reLoad() {
		// Retries the fragment now shown, which may have changed since the error layer appeared.
		fragment.Retry();
	}
	
	@Override
	public void resetNightMode() {
		int nightMode = State.getInstance().getCommonSettingItemValue("nightMode");
		// Only the value 1 selects the dark background; any other value gives white.
		if(nightMode == 1) {
			//dark
			homeView.setBackgroundColor(Color.rgb(0x25, 0x25, 0x25));
			childSetNightMode(true);
		} else {
			homeView.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
			childSetNightMode(false);
		}
	}
	
	@Override
	protected void childSetNightMode(boolean nightMode) {
		// The fragment is recoloured first, then the loading label, the dots and the no-network
		// label.
		fragment.childSetNightMode(nightMode);

		TextView tv = (TextView) layerLoading.findViewById(R.id.textView2);
		if (nightMode == true) {
			tv.setTextColor(Color.rgb(255, 255, 255));
		} else {
			tv.setTextColor(Color.rgb(0x1e, 0x1e, 0x1e));
		}

		tv = (TextView) layerLoading.findViewById(R.id.textViewDots);
		if (nightMode == true) {
			tv.setTextColor(Color.rgb(255, 255, 255));
		} else {
			tv.setTextColor(Color.rgb(0x1e, 0x1e, 0x1e));
		}

		tv = (TextView) layerNetworkError.findViewById(R.id.textView1);
		if (nightMode == true) {
			tv.setTextColor(Color.rgb(255, 255, 255));
		} else {
			tv.setTextColor(Color.rgb(0x1e, 0x1e, 0x1e));
		}
	}
	
	/**
	 * Time of the last back press on the home page that showed the exit hint; 0 means none yet.
	 */
	private long lastBackTick = 0;
	
	@Override
	protected boolean onKeyDownBack() {
		if(fragment instanceof HomeFragment)
		{
			long curTick = System.currentTimeMillis();
			// Two back presses within 3000 ms close the screen. A press at 10000 ms followed by
			// one at 12500 ms exits; a second press at 13500 ms only shows the hint again. Off the
			// home page, back returns to news type 0 instead. Returns true in every case.
			if(curTick - lastBackTick < 3000)
			{
				finish();
			}
			else {
				lastBackTick = curTick;
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			}
		} else {
			switchPageById(0L);
		}
		
		return true;
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch(id)
		{
		case R.id.textView3:
		case R.id.textView4:
			openCommentPage();
			break;
		case R.id.textView5:
		case R.id.textView6:
			openMessagePage();
			break;
		}
		
		// Counter labels are handled by the switch above. Any clicked view tagged with an Item is
		// a grid cell, and both checks run for every click.
		Object obj = v.getTag();
		if(obj != null && obj instanceof Item) {
			onNewsTypeItemClicked(v);
		}
	}
	
	private void onNewsTypeItemClicked(View v) {
		Item item = (Item)v.getTag();
		
		
		// Tapping the type already selected does nothing.
		if(item.getId() == gridViewAdapter.getCurrentSelectedId())
			return;//已经在这个栏目了
		Item itemOld = gridViewAdapter.searchItem(gridViewAdapter.getCurrentSelectedId());
		// The old cell is found by its Item tag, so its icon can be set back to the unselected
		// image.
		View vOld = gridview.findViewWithTag(itemOld);
		
		gridViewAdapter.setCurrentSelectedId(item.getId());
		setNewsTypeImage(vOld, false);
		setNewsTypeImage(v, true);
		
		// Type 0 gets a fixed title; every other type shows its own name.
		if(item.getId() != 0L)
			homeTitle.setText(item.getName());
		else 
			homeTitle.setText("环球旅讯");
		
		switchToNewstype(item.getId());
		
		// After switching, the menu closes and list scrolling in the new fragment is turned back
		// on.
		closeMenu();
	}
	
	/**
	 * Does the same as a grid tap but leaves the menu alone; back uses it to return to type 0. For
	 * any non-zero id, searchItem must find the item, since its name becomes the title.
	 */
	private void switchPageById(long idv) {
		
		if(idv == gridViewAdapter.getCurrentSelectedId())
			return;
		Item itemOld = gridViewAdapter.searchItem(gridViewAdapter.getCurrentSelectedId());
		Item itemNew = gridViewAdapter.searchItem(idv);
		View vOld = gridview.findViewWithTag(itemOld);
		View vNew = gridview.findViewWithTag(itemNew);
		gridViewAdapter.setCurrentSelectedId(idv);
		setNewsTypeImage(vOld, false);
		setNewsTypeImage(vNew, true);
		
		if(idv != 0L)
			homeTitle.setText(itemNew.getName());
		else 
			homeTitle.setText("环球旅讯");
		switchToNewstype(idv);
	}
	
	private void setNewsTypeImage(View v, boolean selected) {
		// Expects v to be a grid cell tagged with its Item and holding a child view tagged
		// "image".
		ImageView img = (ImageView)v.findViewWithTag("image");
		Item item = (Item)v.getTag();
		if(selected) 
			img.setImageResource(item.getDrawableSelected());
		else
			img.setImageResource(item.getDrawable());
	}
	
	private void openCommentPage() {
		Intent intent = new Intent(this, UserCenterActivity.class);
		startActivity(intent);
	}
	
	private void openMessagePage() {
		Intent intent = new Intent(this, UserMessageActivity.class);
		startActivity(intent);
	}
	
	public boolean isMenuOpen() {
		return travelDailyViewGroup.isMenuOpened;
	}
	
	public void closeMenu() {
		travelDailyViewGroup.closeMenu();
		fragment.resetListScrollEnable(true);
	}
	
	@Override
	public void onPositionChanged(List<View> views)
	{
		// Rebuilds the type array in the new on-screen order by matching each cell's Item id
		// against "Id" in newstypeItems. A cell with no matching entry is left out of the saved
		// list.
		JSONArray items = new JSONArray();
		
		for(int i = 0; i < views.size(); i++)
		{
			Item item = (Item)views.get(i).getTag();
			for(int j = 0; j < newstypeItems.length(); j++) {
				try {
					JSONObject obj = newstypeItems.getJSONObject(j);
					if(obj.getInt("Id") == (int)item.getId()) {
						items.put(obj);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
		}
		
		// This is the same per-user path that loadCachedNewsTypes reads, and each reorder
		// overwrites the whole file.
		String path = Configuration.currentUserRoot() + "/newstypes.json";
		String content = items.toString();
		
		File f = new File(path);
		if(!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(f);
			try {
				fos.write(content.getBytes());
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when the file exists, is read and parses as a JSON array, which then
	 * becomes newstypeItems. A missing or unreadable file returns false and leaves the field as it
	 * was.
	 */
	public boolean loadCachedNewsTypes() {
		String path = Configuration.currentUserRoot() + "/newstypes.json";
		File f = new File(path);
		if(!f.exists()) 
			return false;
		
		String ret;
		FileInputStream fin = null;
		try {
	        fin = new FileInputStream(f);
            // The buffer is sized by available() and filled with one read, then decoded as UTF-8.
            int len = fin.available();

            byte[]  buffer  =  new byte[len];
            fin.read(buffer);
          
            ret  = EncodingUtils.getString(buffer, "UTF-8");
        }
        catch(Exception e) {
        	e.printStackTrace();
            return false;
        }
        finally {
        	if(fin != null) {
        		try {
        			fin.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        }
		
		try {
			this.newstypeItems = new JSONArray(ret);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			// After a parse failure the field is null, and onNewsTypeMessage then fills it with
			// the freshly loaded items.
			this.newstypeItems = null;
		}
		
		return false;
	}
}
