/*
 * Support-library action bar base activity that applies the stored night-mode setting as window
 * brightness when it is created. It shows at most one progress dialog, which a handler message can
 * close, and closes itself on back. It also offers keyboard and network helpers. Subclasses get
 * handler messages through onMessage and can change back-key handling through onKeyDownBack, and
 * the night-mode and Wi-Fi checks read State's common settings each time they run.
 */
package com.company.traveldaily.activity.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.Configuration;
import com.company.traveldaily.utils.Utilities;

public class baseActionBarActivity extends ActionBarActivity {
	/**
	 * Matched against msg.arg1, not msg.what, so a message whose arg1 is 10000 closes the progress
	 * dialog instead of reaching onMessage.
	 */
	static final int MSGID_BASE_PROCESS_STOP = 10000;
	
	private ProgressDialog pd = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        // Runs after super.onCreate so the window exists, and applies the stored brightness on
        // every creation, including recreation.
        resetNightMode();
    }  
	
	public void resetNightMode() {
        if(State.getInstance().getCommonSettingItemValue("nightMode")==1)
            setNightMode(true);
        else
            setNightMode(false);
    }
	
	/*
     * setNightMode根据nightMode设置屏幕亮度为变暗或变亮
     * @param nightMode 是否设置为夜间模式。当为true时，夜间模式。值为false时，为正常模式
     */
    public void setNightMode(boolean nightMode) {
    	
        float value;
        if(nightMode)
            value = Configuration.NIGHT_MODE_VALUE;
        else
            value = Configuration.NON_NIGHT_MODE_VALUE;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The edited attributes take effect only once they are handed back through setAttributes
        // on the next line.
        lp.screenBrightness = value;
        getWindow().setAttributes(lp);
        
    }
    
    protected void onMessage(Message msg) {
		
	}
	
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	    	switch (msg.arg1) {
	    	case MSGID_BASE_PROCESS_STOP:
	    		stopProcessDialog();
	    		break;
	    	default:
	    		onMessage(msg);
	    	}
		}
	};
	
	protected void stopProcessDialog() {
		if (pd != null) {
    		pd.dismiss();
    		// Cleared so that the next showProcessDialog creates a new dialog.
    		pd = null;
    	}
	}
	
	protected void showProcessDialog(String title, String msg) {
        // Keeps a single dialog: a call while one is showing is ignored, so its title and message
        // are not updated.
        if (pd == null) {
            pd = ProgressDialog.show(this,
                    title, msg);
        }
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Only the back key is handled; other keys return false without calling super, so the base
		// class's default key handling does not run for them.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return onKeyDownBack();
		}
		else
			return false; 
	}
	
	protected boolean onKeyDownBack() {
		// By default the activity closes at once and the key is reported as handled; override to
		// keep it open.
		finish();
		return true;
	}
	
	protected void hideSoftInput(int edit_text_id) {
		View view = findViewById(edit_text_id);
		if(view == null)
			return;
		InputMethodManager manager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
	
	public NetworkInfo getNetworkInfo() {
    	return Utilities.getNetworkInfo(this);
    }

    public boolean hasNetwork() {
    	NetworkInfo info = getNetworkInfo();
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
    	// Example: on mobile data with onlyWifi set to 1 this is true; on Wi-Fi, or with onlyWifi
    	// 0, it is false.
    	if(!isWIFI() && (State.getInstance().getCommonSettingItemValue("onlyWifi") == 1)) {
    	
    		return true;
    	}
    	return false;
    }
}
