/*
 * A bottom-anchored, full-width dialog of sharing icons that records which platform the user taps.
 * installListener wires each shown icon and the surrounding container to onClick. onClick maps the
 * view id to a PLATFORM_ constant through onPlatformSelected, while a tap on the container only
 * cancels. The chosen platform is kept in the public platformId field, which is -1 until a
 * selection is recorded.
 */
package com.company.traveldaily.activity.news;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.company.traveldaily.R;

public class NewsDetailShareDialog extends Dialog implements android.view.View.OnClickListener {
	/**
	 * Platform codes stored in platformId. onClick matches them to imageView1 through imageView8
	 * by number, except 5, which has no wired icon.
	 */
	public static final int PLATFORM_WECHAT = 1;
	public static final int PLATFORM_WECHATCIRCLE = 2;
	public static final int PLATFORM_SINAWEIBO = 3;
	public static final int PLATFORM_QQ = 4;
	public static final int PLATFORM_YOUDAO = 5;
	public static final int PLATFORM_EVERNOTE = 6;
	public static final int PLATFORM_LINKEDIN = 7;
	public static final int PLATFORM_MAIL = 8;
	
	public int platformId = -1;
	private NewsDetailShareDialogCallback callback = null;
	
	/**
	 * The content layout must contain imageView1 to imageView8 and containerLayout, because
	 * installListener dereferences each of them. The window is placed at the bottom centre and
	 * stretched to the full width.
	 */
	public NewsDetailShareDialog(Context context, int width, int height, int layout, int style) {
		super(context, style);
		setContentView(layout);
		
		Window window = getWindow();        
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

		this.installListener();
	}
	
	/**
	 * Delegates with a width and height of 0.
	 */
	public NewsDetailShareDialog(Context context, int layout, int style) {
		this(context, 0, 0, layout, style);
	}
	
	private void installListener() {
		ImageView iv = (ImageView) findViewById(R.id.imageView1);
		iv.setClickable(true);
		iv.setOnClickListener(this);
		
		iv = (ImageView) findViewById(R.id.imageView2);
		iv.setClickable(true);
		iv.setOnClickListener(this);
		
		iv = (ImageView) findViewById(R.id.imageView3);
		iv.setClickable(true);
		iv.setOnClickListener(this);
		
		iv = (ImageView) findViewById(R.id.imageView4);
		iv.setClickable(true);
		iv.setOnClickListener(this);
		
		iv = (ImageView) findViewById(R.id.imageView5);
		// The fifth icon is hidden and gets no listener, so no tap reaches PLATFORM_YOUDAO.
		iv.setVisibility(View.INVISIBLE);
		
		iv = (ImageView) findViewById(R.id.imageView6);
		iv.setClickable(true);
		iv.setOnClickListener(this);
		
		iv = (ImageView) findViewById(R.id.imageView7);
		iv.setClickable(true);
		iv.setOnClickListener(this);
		
		iv = (ImageView) findViewById(R.id.imageView8);
		iv.setClickable(true);
		iv.setOnClickListener(this);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.containerLayout);
		// The container also takes clicks, so a tap on it outside the icons cancels the dialog.
		ll.setClickable(true);
		ll.setOnClickListener(this);
	}

	public NewsDetailShareDialogCallback getCallback() {
		return callback;
	}

	public void setCallback(NewsDetailShareDialogCallback callback) {
		this.callback = callback;
	}

	// 接口回调
	public interface NewsDetailShareDialogCallback {
		void onPlatformClicked(int platform);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.imageView1:
        	onWechatClicked();
        	break;
        case R.id.imageView2:
        	onWechatCircleClicked();
        	break;
        case R.id.imageView3:
        	onSinaWeiboClicked();
        	break;
        case R.id.imageView4:
        	onQQClicked();
        	break;
        case R.id.imageView6:
        	onEvernoteClicked();
        	break;
        case R.id.imageView7:
        	onLinkedinClicked();
        	break;
        case R.id.imageView8:
        	onMailClicked();
        	break;
        case R.id.containerLayout:
        	onContainerClicked();
        	break;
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
	
	private void onYoudaoClicked() {
		onPlatformSelected(PLATFORM_YOUDAO);
	}
	
	private void onEvernoteClicked() {
		onPlatformSelected(PLATFORM_EVERNOTE);
	}
	
	private void onLinkedinClicked() {
		onPlatformSelected(PLATFORM_LINKEDIN);
	}
	
	private void onMailClicked() {
		onPlatformSelected(PLATFORM_MAIL);
	}
	
	/**
	 * A choice is recorded and the dialog cancelled only when a callback is set. With none, taps
	 * on icons do nothing and platformId keeps its value.
	 */
	private void onPlatformSelected(int platform) {
		if (callback != null) {
			this.platformId = platform;
			cancel();
		}
	}
	
	private void onContainerClicked() {
		// Cancelling here leaves platformId as it was, so with no earlier selection it stays -1.
		cancel();
	}
}
