/*
 * FragmentActivity base that forwards every handler message to onMessage and paints the window
 * background dark or light for night mode, then calls the childSetNightMode hook. It lets
 * onKeyDownBack intercept the back key and reports resume and pause to Umeng's MobclickAgent.
 * Night mode is not applied in onCreate; it changes only when resetNightMode or setNightMode is
 * called. Network helpers wrap Utilities.getNetworkInfo.
 */
package com.company.traveldaily.activity.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.Utilities;
import com.umeng.analytics.MobclickAgent;

public class baseActivity extends FragmentActivity {
	
    protected void onMessage(Message msg) {
		
	}
	
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	    	// No arg1 value is intercepted here; every message reaches onMessage.
	    	onMessage(msg);
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }
	
	public void resetNightMode() {
        if(State.getInstance().getCommonSettingItemValue("nightMode")==1)
            setNightMode(true);
        else
            setNightMode(false);
    }
	
	/*
     * setNightMode根据nightMode设置窗口背景色为深色或浅色
     * @param nightMode 是否设置为夜间模式。当为true时，夜间模式。值为false时，为正常模式
     */
    public void setNightMode(boolean nightMode) {
        if(nightMode)
        	getWindow().getDecorView().setBackgroundColor(Color.rgb(0x25, 0x25, 0x25));
        else
        	getWindow().getDecorView().setBackgroundColor(Color.rgb(255, 255, 255));
        
        // Runs after the decor background is set, so subclasses recolour their own views on top of
        // it.
        childSetNightMode(nightMode);
    }
    
    protected void childSetNightMode(boolean nightMode) {
    	
    }
	   
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A true result consumes the key; false, the default from onKeyDownBack, falls through
			// to super for the framework's usual back handling.
			ret  = onKeyDownBack();
			if (!ret) {
			    ret = super.onKeyDown(keyCode, event);
			}    
			else {
			    ret = true;
			}				
		}
		else
			ret = super.onKeyDown(keyCode, event);
		
		return ret; 
	}
	
	protected boolean onKeyDownBack() {
		return false;
	}
	
	protected void hideSoftInput(int edit_text_id) {
		View view = findViewById(edit_text_id);
		if(view == null)
			return;
		InputMethodManager manager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
	
	/**
	 * 获取屏幕可见高度值
	 * @return 可见高度值
	 */
	protected int getValidHeight() {
		Rect r = new Rect();          
        // Reads the visible frame of the window holding the content view, so the height leaves out
        // areas covered by system windows such as the status bar.
        View v=getWindow().findViewById(Window.ID_ANDROID_CONTENT);          
        v.getWindowVisibleDisplayFrame(r);          
        //获取屏幕的可见高度          
        return r.height();
	}
	
	public NetworkInfo getNetworkInfo() {
    	return Utilities.getNetworkInfo(this);
    }

    public boolean hasNetwork() {
    	NetworkInfo info = getNetworkInfo();
    	// True for any non-null NetworkInfo from Utilities; its connection state is not looked at
    	// here.
    	if(info != null)
    		return true;
    	return false;
    }

    public boolean isWIFI() {
		NetworkInfo info = getNetworkInfo();
		if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
			return true;
		return false;
    }

    public boolean isShowLocalImageOnly() {
    	if(!isWIFI() && (State.getInstance().getCommonSettingItemValue("onlyWifi") == 1)) {
    	
    		return true;
    	}
    	return false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Called after the superclass, paired with onPause below so each resume has a matching
        // pause report.
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
