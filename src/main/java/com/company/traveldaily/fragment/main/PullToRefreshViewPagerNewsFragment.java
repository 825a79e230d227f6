/*
 * Shows a list of news articles as swipeable pages, with pull-down to reload from page 1 and
 * pull-up or the bottom bar to fetch the next page. loadNews runs a NewsListQuery on a worker
 * thread and posts the query in a Message to the handler. onMessage passes it to
 * handleNewsGotResult, which appends the items to the adapter and updates the bottom bar with the
 * next article's title. Tapping a page opens NewsDetailActivity with that article's id and the ids
 * of every loaded page. Views and listeners are only set up while isInited() is false, and
 * startWork then triggers the first load.
 */
package com.company.traveldaily.fragment.main;

import android.content.Intent;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.news.NewsDetailActivity;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.news.NewsListQuery;
import com.company.traveldaily.state.State;
import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PullToRefreshViewPagerNewsFragment extends baseFragment implements PullToRefreshBase.OnRefreshListener2<ViewPager>,
		View.OnClickListener {
	/**
	 * Message ids are carried in Message.arg1, and onMessage switches on them.
	 */
	static final int MSGID_NEWS_GOT = 1;
	static final int MSGID_PHOTO_GOT= 2;
	
	private PullToRefreshViewPagerNewsAdapter mAdapter;
	private PullToRefreshViewPager mPullToRefreshViewPager;
	public ViewPager vp;
	private JSONObject newsType = null;
	static final String DEF_NEXT_TITLE = "点击刷新";
	private TextView nextTitle = null;
	private LinearLayout nextBar = null;
	/**
	 * 1-based page index: reset to 1 by pull-down and incremented by pull-up before each load.
	 */
	private int currentPage = 1;

	public PullToRefreshViewPagerNewsFragment(JSONObject type) {
		super(R.layout.fragment_main_style_lab, "创业");
		newsType = type;
	}

	@Override
	protected void initView(View v) {
		super.initView(v);
		
		// Views and adapter are created only on the first pass, so later initView calls reuse the
		// same pager and adapter.
		if( !isInited() ) {
			mPullToRefreshViewPager = (PullToRefreshViewPager) findViewById(R.id.pull_refresh_viewpager);
			if( mPullToRefreshViewPager != null ) {
				mPullToRefreshViewPager.setOnRefreshListener(this);
				vp = mPullToRefreshViewPager.getRefreshableView();
				mAdapter = new PullToRefreshViewPagerNewsAdapter();
				mAdapter.fragment = this;
				vp.setAdapter(mAdapter);
				vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int arg0) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						// The bar is refreshed once a swipe starts settling, using the pager's
						// current item at that moment.
						if( state == ViewPager.SCROLL_STATE_SETTLING ) {
							refreshNextBar( vp.getCurrentItem() );
						}
					}
				});
				mPullToRefreshViewPager.setPagerListener( new PullToRefreshViewPager.PullToRefreshViewPagerClickListener() {
					@Override
					public void pagerClick() {
						pageClicked( vp.getCurrentItem() );
					}
				});	
			}
			nextTitle = (TextView)findViewById(R.id.next_title);
			nextBar = (LinearLayout)findViewById(R.id.nextBar);
			nextBar.setClickable(true);
			
			// A nightMode setting value of 1 means night mode is on.
			adjustNightMode( State.getInstance().getCommonSettingItemValue("nightMode")==1 );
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
			nextBar.setOnClickListener(this);
		}
	}

	@Override
	protected void startWork() {
		super.startWork();
		if( isInited() ) {
			
		} else {
			// The first start loads data through the same path as a pull-down, so page 1 is
			// fetched into an empty adapter.
			onPullDownToRefresh(mPullToRefreshViewPager);
		}
	}
	
	//DataSource...
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ViewPager> refreshView) {
		currentPage = 1;
		// Old pages are dropped and the pager is notified before the request, so results from page
		// 1 are not appended after stale items.
		mAdapter.clearData();
		mAdapter.notifyDataSetChanged();
		loadNews( currentPage );
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ViewPager> refreshView) {
		currentPage++;
		loadNews( currentPage );
	}
	
	//nightMode:
	@Override
	public void childSetNightMode(boolean nightMode) {
		super.childSetNightMode(nightMode);
		if( isInited() ) {
			adjustNightMode(nightMode);
		}
	}

	protected void adjustNightMode( boolean nightMode ) {
		mPullToRefreshViewPager.setNightMode(nightMode);
		mAdapter.notifyDataSetChanged();
	}
	
	
	//load news:
	void loadNews(final int pageIndex) {
		// The blocking dialog is shown only while the adapter has no dataArray, so pull-down and
		// pull-up keep only the pull indicator.
		if( mAdapter.dataArray==null ) {
			showDownloadingProcessDialog();
		}
		Thread thread = new Thread(new Runnable(){  
            @Override   
            public void run(){
            	NewsListQuery query = new NewsListQuery();
            	query.setIndex(pageIndex);
            	String type = "";
				try {
					// SearchName takes precedence over NameEn. If reading it fails, the exception
					// is printed and the query is sent with type still as initialised.
					if( newsType.has("SearchName") ) {
						type = newsType.getString("SearchName");
					} else {
						type = newsType.getString("NameEn");
					}
				} catch (JSONException e1) { e1.printStackTrace(); }
				query.setType(type);
            	boolean ret = query.doGet();
            	Message msg = new Message();
            	msg.arg1 = MSGID_NEWS_GOT;
            	// arg1 carries the message id and arg2 the outcome: 1 on success, 0 on failure.
            	// doGet is also false for the "no more" codes, which the handler reads as an answer.
            	// The handler then processes the query on its own thread.
            	msg.arg2 = !ret && query.getErrCode() != errCode.E_NEWS_NO_CONTENT && query.getErrCode() != 10134 ? 0 : 1;
            	msg.obj = query;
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
			// A false result reports a network error, and a true result, including "no more" and
			// empty pages, reports success.
			boolean ret = handleNewsGotResult(msg);
			if( !ret ) {
				onNetworkError();
			} else {
				onLoadOK();
			}
		}
		break;
		}
	}
	
	/**
	 * Returns true when items were appended, or when the server answered with a "no more" code or
	 * an empty Items array. Returns false for a failed request, a non-S_OK code, a null result
	 * object or a JSON error. For example, E_NEWS_NO_CONTENT arrives with arg2 1, shows the "no
	 * more" toast and returns true.
	 */
	private boolean handleNewsGotResult( Message msg ) {
		boolean ret = false;
		
		// The pull indicator and dialog are stopped before any check, so every outcome releases
		// the gesture.
		mPullToRefreshViewPager.onRefreshComplete();

		stopProcessDialog();
		if( msg.arg2 != 1 ) {
			ret = false;
		} else {
			NewsListQuery query = (NewsListQuery)msg.obj;
			if( query.getErrCode()==errCode.E_NEWS_NO_CONTENT || query.getErrCode()==10134 ) {
				Toast.makeText(getContext(), "没有更多相关新闻", Toast.LENGTH_LONG).show();
				ret = true;
			} else {
				if( query.getErrCode() == errCode.S_OK ) {
					JSONObject obj = query.getResultObj();
					if( obj != null ) {
						JSONArray titems;
						try {
							titems = obj.getJSONArray("Items");
							if( titems!=null && titems.length() > 0 ) {
								mAdapter.appendData(titems);
								mAdapter.notifyDataSetChanged();
								mPullToRefreshViewPager.invalidate();
					            // The bar is recomputed because new items may give the current
					            // page a following article.
					            refreshNextBar( vp.getCurrentItem() );		
					            ret = true;
							} else {
								Toast.makeText(getContext(), query.getRespMessage(), Toast.LENGTH_LONG).show();
								ret = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		if( v == vp ) {
			Toast.makeText(getContext(), "onClick!", Toast.LENGTH_SHORT).show();
		} else if( mAdapter.getCount() > 0 ) {
			// From the bar: go to the next page if one is loaded. On the last page, load more.
			// With no data at all, also after a refresh that brought none, reload from page 1.
			int index = vp.getCurrentItem()+1;
			// For example, on page 2 of 5 loaded items, index 3 is below 5 and the pager scrolls.
			// On page 4, index 5 is not, so the next server page is requested.
			if( index < mAdapter.dataArray.size() ) {
				vp.setCurrentItem(index, true);				
			} else {
				onPullUpToRefresh( mPullToRefreshViewPager );
			}
		} else {
			onPullDownToRefresh( mPullToRefreshViewPager );
		}
	}
	
	protected void refreshNextBar( int index ) {
		// The bar shows the item after index when one exists. With 3 items, index 0 shows item 1's
		// Title, and index 2 falls back to DEF_NEXT_TITLE.
		if( mAdapter.dataArray != null && index>=0 && index+1<mAdapter.dataArray.size() ) {
			JSONObject object = mAdapter.dataArray.get( index+1 );
			if( object != null ) {
				try {
					nextTitle.setText( String.format("下一篇：%s", object.getString("Title")) );
				} catch (JSONException e) { e.printStackTrace(); }
			}
		} else {
			nextTitle.setText(DEF_NEXT_TITLE);			
		}
	}

	@Override
	protected View getMainView() {
		return vp;
	}
	
	//Item click
	public void pageClicked(int position) {
		// While a refresh reloads the pages, there is no page to open.
		if( position < mAdapter.getCount() && isListClickOK() && !preOpenDetailPage() ) {
			JSONObject o = mAdapter.dataArray.get(position);
			if( o != null ) {
				try {
					// The clicked article's Id goes in "id", and the Ids of all loaded pages go in
					// "ids" in adapter order. One item lacking Id throws, and nothing is opened.
					int i = o.getInt("Id");
					Intent intent = new Intent(getContext(), NewsDetailActivity.class);
					intent.putExtra("id", i);
					
					ArrayList<Integer> ids = new ArrayList<Integer>(); 
					for(int j=0; j<mAdapter.dataArray.size(); j++) {
						ids.add( mAdapter.dataArray.get(j).getInt("Id") );
					}
					intent.putExtra("ids", ids);
					startActivity(intent);					
				} catch (JSONException e) { e.printStackTrace(); }
			}
		}
	}
}
