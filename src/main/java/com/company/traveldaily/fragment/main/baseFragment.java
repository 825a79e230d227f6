/*
 * Base for the main fragments, driving their lifecycle through overridable hooks. onCreateView
 * inflates the layout, keeps it as mainView, then calls initView and initData. onStart calls
 * installListener and startWork, then sets isInited, so subclasses see false during the first
 * start and use it for one-time work. Background results arrive through the shared handler and
 * reach subclasses via onMessage, and load outcomes are reported to the attached commView. Fling
 * timestamps gate list clicks, and a single progress dialog is shown or dismissed on request.
 */
package com.company.traveldaily.fragment.main;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.company.traveldaily.activity.main.HomeActivity;
import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.Utilities;
import com.handmark.pulltorefresh.extras.viewpager.VerticalViewPager;

import java.util.ArrayList;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("ValidFragment")
public class baseFragment extends Fragment {
	/**
	 * Message tag the shared handler handles itself by dismissing the progress dialog; subclass
	 * message ids must avoid it.
	 */
	static final int MSGID_BASE_PROCESS_STOP = 10000;
	private ProgressDialog pd = null;
	
	protected int layoutResourceID = 0;
	/**
	 * False until the end of the first onStart and again after Retry; subclasses check it to run
	 * one-time setup and loading.
	 */
	protected boolean isInited = false;
	protected FragmentCommView commView = null;
	protected View mainView = null;
	protected String fragmentName = null;
	/**
	 * Time of the last fling in milliseconds; isListClickOK ignores list clicks for 300 ms after
	 * it.
	 */
	private long lastFlingTick = 0;
	public boolean isLoadHeadData = false;
	
	public interface FragmentCommView{
		void showMe(baseFragment fragment);
		void showNoNetwork();
		void showLoading();
	}
	
	@SuppressLint("ValidFragment")
	public baseFragment(int resource, String name) {
		super();
		layoutResourceID = resource;
		fragmentName = name;
	}
	
	public boolean isInited(){
		return isInited;
	}
	
    protected void initView(View v) {

    }
    
    protected void initData(View v){
    	
    }
    
    protected void installListener(){
    	
    }
    
    public void Retry(){
    	// Clearing the flag makes the subclass's startWork redo its first-run loading.
    	isInited = false;
    	startWork();
    }
    
    protected void startWork(){
    	if(isInited()){
    	}
    }
    
    protected void onNetworkError(){
    	// The dialog is dismissed here only when a commView is attached.
    	if (commView != null) {
			commView.showNoNetwork();
			stopProcessDialog();
		}
    }
    
    protected void onLoadOK(){
    	if(commView != null){
			commView.showMe(this);
		}
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View retView = inflater.inflate(layoutResourceID, container, false);
		// mainView must be set before initView, since findViewById looks up views through it.
		mainView = retView;
		this.initView(retView);
		this.initData(retView);
		return retView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		this.installListener();
		this.startWork();
		// Set only after startWork, so the first start sees false.
		isInited = true;
	}
	
	public Handler handler = new Handler() {
        // arg1 selects the case; every message except the base tag is passed on to onMessage.
        public void handleMessage(Message msg) {
        	switch(msg.arg1){
        	case MSGID_BASE_PROCESS_STOP:
        		stopProcessDialog();
        		break;
        	default:
        		onMessage(msg);
        		break;
        	}
		}
    };
    
    protected void onMessage(Message msg){
    	
    }
    
    protected void stopProcessDialog() {
		if(pd != null){
			pd.dismiss();
			pd = null;
		}
	}
    
    protected void showProcessDialog(String title, String msg) {
		// Only one dialog exists at a time; a call while one is showing is ignored.
		if(pd == null){
			pd = ProgressDialog.show(baseFragment.this.getActivity(), title, msg);
		}
	}
    
    protected void showDownloadingProcessDialog(){
    	showProcessDialog("", "正在加载...");
    }
    
    public Context getContext(){
    	return baseFragment.this.getActivity();
    }
    
    public boolean isFlingHandled(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
    	return false;
    }
    
    /**
     * Tests a raw screen point against the view's global visible rectangle, edges included; a null
     * view throws IllegalArgumentException.
     */
    public static boolean isPointInView(float X,float Y,View view){ 
        if(view==null){
            throw new IllegalArgumentException("view is null!");
        }
        Rect r=new Rect(); 
        view.getGlobalVisibleRect(r); 
        boolean isIn=false; 
        int top = r.top; 
        int left = r.left; 
        int right = r.right; 
        int bottom = r.bottom; 
        r.width(); 
        r.height(); 
        if(X>=left&&X<=right&&Y>=top&&Y<=bottom){ 
            isIn = true; 
        }
        return isIn; 
    }
    
    public View findViewById(int id){
    	return mainView.findViewById(id);
    }
    
	public FragmentCommView getCommView() {
		return commView;
	}
	
	
	public void setCommView(FragmentCommView commView) {
		this.commView = commView;
	}
	
	public NetworkInfo getNetworkInfo(){
		return Utilities.getNetworkInfo(this.getActivity());
	}
	
	public boolean hasNetwork(){
		NetworkInfo info = this.getNetworkInfo();
		
		// Any non-null NetworkInfo counts as having a network; its connected state is not checked.
		return (info != null);
	}
	
	public boolean isWIFI(){
		NetworkInfo info = this.getNetworkInfo();
		
		return (info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
	}
	
	public boolean isShowLocalImageOnly(){
		// True only when off Wi-Fi and the onlyWifi setting is 1.
		return !isWIFI() && (State.getInstance().getCommonSettingItemValue("onlyWifi") == 1);
	}
	
	public void childSetNightMode(boolean mode){
		
	}
	
	public void updateLastFlingTick(){
		this.setLastFlingTick(System.currentTimeMillis());
	}

	public long getLastFlingTick() {
		return lastFlingTick;
	}

	public void setLastFlingTick(long lastFlingTick) {
		this.lastFlingTick = lastFlingTick;
	}
	
	public long tickFromLastFling(){
		return System.currentTimeMillis() - lastFlingTick;
	}
	
	public boolean isListClickOK(){
		// A click 200 ms after a fling is rejected; one 400 ms after is accepted.
		return this.tickFromLastFling() > 300;
	}
	
	public void resetListScrollEnable(boolean scrollable){
		// getMainView returns null in this class, so this does nothing unless a subclass overrides
		// it.
		if(getMainView() != null){
			View view = getMainView();
			if(view instanceof ListView){
				XListView lvListView = (XListView)view;
				lvListView.setUserInterEnable(scrollable);
			}
			else if(view instanceof VerticalViewPager){
				VerticalViewPager vpPager = (VerticalViewPager)view;
				vpPager.setScrollable(scrollable);
			}
		}
	}

	protected View getMainView() {
		return null;
	}
	
	protected boolean preOpenDetailPage(){
		HomeActivity activity = (HomeActivity)(this.getActivity());
		// Returns true when it closed an open menu, telling the caller to skip opening the detail
		// page; the host activity must be a HomeActivity.
		if(activity.isMenuOpen()){
			activity.closeMenu();
			return true;
		}
		return false;
	}
	
	/**
	 * Replaces the contents of ids with each item's Id, skipping items that fail to parse. It
	 * returns false, leaving ids untouched, only when either argument is null.
	 */
	protected boolean idsFromJSONArray(JSONArray items, ArrayList<Integer> ids){
		if(items == null || ids == null) return false;
		ids.clear();
		for(int i = 0; i < items.length(); ++i){
			try {
				ids.add(items.getJSONObject(i).getInt("Id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
}
