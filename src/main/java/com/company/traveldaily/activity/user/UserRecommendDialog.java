/*
 * A dialog pinned to the bottom edge at full width that offers four share platforms and a cancel
 * button. A platform tap passes one of the PLATFORM codes to the registered callback and then
 * dismisses the dialog.
 */
package com.company.traveldaily.activity.user;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.company.traveldaily.R;

public class UserRecommendDialog extends Dialog implements View.OnClickListener {

	/**
	 * Codes passed to UserRecommendDialogCallback.onPlatformClicked.
	 */
	public static final int PLATFORM_WECHAT = 1;
	public static final int PLATFORM_WECHATCIRCLE = 2;
	public static final int PLATFORM_SINAWEIBO = 3;
	public static final int PLATFORM_QQ = 4;
	
	/**
	 * The layout must be set before installListener, because findViewById searches the inflated
	 * content; the layout needs button2 to button6, or listener setup fails on a null view.
	 */
	public UserRecommendDialog(Context context, int width,int height,int layout,int style){
        super(context,style);
        //set content
        setContentView(layout);
        //set window params
        Window window=getWindow(); 
        //set gravity and width
        WindowManager.LayoutParams params = window.getAttributes();  
        // Bottom gravity and MATCH_PARENT width make the dialog a sheet along the bottom of the
        // screen.
        params.gravity=Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        installListener();
    }
    
    public UserRecommendDialog(Context context,int layout,int style){
        this(context,0,0,layout,style);
    }
    
    private void installListener() {
		Button btnWechat = (Button) findViewById(R.id.button2);
		btnWechat.setOnClickListener(this);
		Button btnWechatCircle = (Button) findViewById(R.id.button3);
		btnWechatCircle.setOnClickListener(this);
		Button btnSinaWeibo = (Button) findViewById(R.id.button4);
		btnSinaWeibo.setOnClickListener(this);
		Button btnQq = (Button) findViewById(R.id.button5);
		btnQq.setOnClickListener(this);
		Button btnCancel = (Button) findViewById(R.id.button6);
		btnCancel.setOnClickListener(this);
	}
    
    /**
     * With no callback, platform buttons do nothing and the dialog stays open; cancel still
     * dismisses it.
     */
    private UserRecommendDialogCallback callback = null;
    
    public UserRecommendDialogCallback getCallback() {
    	return callback;
    }
    
    public void setCallback(UserRecommendDialogCallback cb) {
    	callback = cb;
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button2: onWechatClicked(); break;
		case R.id.button3: onWechatCircleClicked(); break;
		case R.id.button4: onSinaWeiboClicked(); break;
		case R.id.button5: onQQClicked(); break;
		case R.id.button6: onCancelClicked(); break;
		default: break;
		}
	}
	
	private void onWechatClicked() {
		onPlatformSelected(PLATFORM_WECHAT);
	}
	
	private void onWechatCircleClicked() {
		onPlatformSelected(PLATFORM_WECHATCIRCLE);
	}
	
	private void onSinaWeiboClicked() {
		onPlatformSelected(PLATFORM_SINAWEIBO);
	}
	
	private void onQQClicked() {
		onPlatformSelected(PLATFORM_QQ);
	}
	
	/**
	 * Dismisses only after a callback has received the platform code.
	 */
	private void onPlatformSelected(int plt) {
		if (callback != null) {
			callback.onPlatformClicked(plt);
			dismiss();
		}
	}
	
	private void onCancelClicked() {
		dismiss();
	}
	
	public interface UserRecommendDialogCallback {
		public void onPlatformClicked(int target);
	}
}
