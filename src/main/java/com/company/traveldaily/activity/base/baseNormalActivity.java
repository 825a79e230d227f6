/*
 * Plain Activity base that supplies night-mode colours read from State's common settings, a single
 * progress dialog closed by a handler message, back-key and custom title bar hooks, network
 * helpers and a cached share image file. Night mode is not applied in onCreate; subclasses call
 * resetNightMode or resetNightModeV2, which paint the decor background and then call
 * childSetNightMode. The title bar helpers look up views by fixed ids, so they need a content view
 * holding the title_user_* views; otherwise the lookup returns null and the next call fails.
 */
package com.company.traveldaily.activity.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.company.traveldaily.R;
import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.Configuration;
import com.company.traveldaily.utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class baseNormalActivity extends Activity {
	static final int MSGID_BASE_PROCESS_STOP = 10000;
	
	/**
	 * Protected so subclasses can test whether a dialog is showing; it holds at most one dialog,
	 * set by showProcessDialog and cleared by stopProcessDialog.
	 */
	protected ProgressDialog pd = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
    }  
	
	public void resetNightMode() {
        if(State.getInstance().getCommonSettingItemValue("nightMode")==1)
            setNightMode(true);
        else
            setNightMode(false);
    }
	
	public void resetNightModeV2() {
        if(State.getInstance().getCommonSettingItemValue("nightMode")==1)
            setNightModeV2(true);
        else
            setNightModeV2(false);
    }
	
	public int getTextColor() {
		int value;
		// Read from the setting on each call, so a change applies the next time a caller asks; no
		// value is cached.
		if(State.getInstance().getCommonSettingItemValue("nightMode")==1)
            value = Color.rgb(0x87, 0x87, 0x87);
        else
        	value = Color.rgb(74, 74, 74);
		
		return value;
	}
	
	public int getBackgroundColor() {
		int value;
		if(State.getInstance().getCommonSettingItemValue("nightMode")==1)
            value = Color.rgb(0x19, 0x19, 0x19);
        else
        	value = Color.rgb(245, 245, 245);
		
		return value;
	}
	
	/*
     * setNightModeV2按当前设置的背景色设置窗口背景
     * @param nightMode 传给childSetNightMode，当为true时，夜间模式。值为false时，为正常模式
     */
    public void setNightModeV2(boolean nightMode) {
    	// Uses getBackgroundColor, so V2 paints different greys than setNightMode does for the
    	// same setting.
    	getWindow().getDecorView().setBackgroundColor(getBackgroundColor());
        
        childSetNightMode(nightMode);
    }
	
    /*
     * setNightMode根据设置中的夜间模式将窗口背景色设为深色或浅色
     * @param nightMode 传给childSetNightMode，当为true时，夜间模式。值为false时，为正常模式
     */
    public void setNightMode(boolean nightMode) {
        // Example: setNightMode(true) while nightMode is stored as 0 paints the white background
        // yet still passes true to childSetNightMode.
        if(State.getInstance().getCommonSettingItemValue("nightMode")==1)
        	getWindow().getDecorView().setBackgroundColor(Color.rgb(0x25, 0x25, 0x25));
        else
        	getWindow().getDecorView().setBackgroundColor(Color.rgb(255, 255, 255));
        
        childSetNightMode(nightMode);
    }
    
    protected void childSetNightMode(boolean nightMode) {
    	
    }
		
	protected void stopProcessDialog() {
		if (pd != null) {
    		pd.dismiss();
    		pd = null;
    	}
	}
	
	protected void showProcessDialog(String title, String msg) {
        if (pd == null) {
            pd = ProgressDialog.show(this,
                    title, msg);
        }
    }
	
    protected void onMessage(Message msg) {
		
	}
	
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	    	// Dispatches on msg.arg1: 10000 closes the progress dialog, and any other value goes
	    	// to onMessage.
	    	switch (msg.arg1) {
	    	case MSGID_BASE_PROCESS_STOP:
	    		stopProcessDialog();
	    		break;
	    	default:
	    		onMessage(msg);
	    	}
		}
	};
	   
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed when onKeyDownBack returns true; the default false lets super start
			// the framework's usual back handling.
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
	
	protected void installCustomerTitleBack() {
		ImageView backView = (ImageView)findViewById(R.id.title_user_back_button);
		// Clicks go to OnCustomTitleBackClicked, whose default finishes the activity; subclasses
		// override it to do something else.
		backView.setClickable(true);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnCustomTitleBackClicked();
			}
			
		});
		
	}
	
	protected void setTitleBarColor(int color) {
		LinearLayout frame = (LinearLayout)findViewById(R.id.title_user_frame);
		frame.setBackgroundColor(color);
	}
	
	protected void showRightButton(String caption) {
		ImageView rightView = (ImageView)findViewById(R.id.title_user_right_button);
		TextView rightText = (TextView)findViewById(R.id.title_user_right_text);
		rightText.setClickable(true);
		// The text caption takes the place of the image button; each call sets a new listener in
		// place of the earlier one.
		rightText.setVisibility(View.VISIBLE);
		rightView.setVisibility(View.GONE);
		rightText.setText(caption);
		
		rightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnCustomTitleRightTextClicked();
			}
			
		});
	}
	
	protected void OnCustomTitleBackClicked() {		
		finish();
	}
	
	protected void OnCustomTitleRightTextClicked() {
		
	}
	
	protected void setCustomTitle(String title) {
		TextView titleView = (TextView)findViewById(R.id.title_user_title);
		titleView.setText(title);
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
    	if(!isWIFI() && (State.getInstance().getCommonSettingItemValue("onlyWifi") == 1)) {
    	
    		return true;
    	}
    	return false;
    }
    
    /**
     * This writes the launcher icon as a quality-100 JPEG only when the file does not yet exist.
     * An existing file is reused as is. Errors are only printed, and the path is returned either
     * way; a file that could not be written is deleted, so that the next call writes it again.
     */
    public String prepareShareImage() {
		String file = Configuration.getShareImageFile();
		FileOutputStream fos = null;
		try {
			File temp = new File(file);
			if(!temp.exists()) {
				// Created before decoding so the path exists at once; the catch deletes it if
				// anything later fails, including an Error from decoding, since Throwable is
				// caught.
				temp.createNewFile();
				Bitmap pic = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
			    fos = new FileOutputStream(temp);
			    // compress reports failure by returning false, so it is turned into an IOException
			    // to reach the delete in the catch.
			    if (!pic.compress(Bitmap.CompressFormat.JPEG, 100, fos))
			    	throw new IOException("the share image was not written");
				fos.flush();
				fos.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			new File(file).delete();
		} finally {
			// Closes the stream when an exception skipped the close in the try; after a normal
			// close fos is still set, and closing a FileOutputStream again has no effect.
			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		
		return file;
	}
}
