/*
 * Runs the settings screen. It loads the stored common settings into a font-size label and a set
 * of tag-keyed toggles, and writes each change back through State. Three jobs run on worker
 * threads: counting cache size, clearing the cache and checking the app version. Each one sends a
 * Message to handler, and onMessage routes it by its what code. Sharing opens a recommend dialog
 * that calls back onPlatformClicked, which builds ShareSDK parameters and shares through one
 * platform. The PlatformActionListener callbacks then close the progress dialog. ShareSDK is
 * initialised in onCreate and stopped in onDestroy.
 */
package com.company.traveldaily.activity.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.main.AboutActivity;
import com.company.traveldaily.activity.main.TDNewsActivity;
import com.company.traveldaily.activity.main.WizardActivity;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.service.ServiceVercheckQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.Configuration;
import com.company.traveldaily.utils.ImageUtils;
import com.company.traveldaily.utils.Utilities;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSettingActivity extends UserBaseActivity implements View.OnClickListener, 
	CompoundButton.OnCheckedChangeListener, ShareContentCustomizeCallback, UserRecommendDialog.UserRecommendDialogCallback,
	PlatformActionListener{
	
	/**
	 * Message codes shared by the worker threads and onMessage, so the three values must stay
	 * distinct.
	 */
	private final int MSGID_CACHED_STORAGE_GOT=1;
	private final int MSGID_CACHED_CLEANED=2;
	private final int MSGID_VERCHECK_RESULT=3;
	
	private final String SHARE_TITLE="示例新闻";
	private final String SHARE_TITLE_URL="http://www.app-site.example/download/app.html";
	private final String SHARE_CONTENT="随时随地掌握全球旅游业动向，我用示例新闻App，你呢？下载链接：http://www.app-site.example/download/app.html";
	private final String SHARE_URL="http://www.app-site.example/download/app.html";
	private final String SHARE_SITE="示例新闻";
	private final String SHARE_SITE_URL="http://www.app-site.example/download/app.html";
	
	/**
	 * Settings object taken from State; it is read only in initData, and later changes go through
	 * State directly.
	 */
	JSONObject setting=null;
	private TextView txtFontSize=null;
	private ScrollView scrollView=null;
	private TextView txtCached=null;
	private LinearLayout btnOffline=null;
	private LinearLayout btnCleanCached=null;
	/**
	 * Starts true so a clean request is ignored until the first size count has arrived; both
	 * onCachedStorageGot and onCachedCleaned set it back to false.
	 */
	private boolean isCalculatingCached=true;
	/**
	 * Stays null if the package lookup fails, and then a version check request does nothing.
	 */
	private PackageInfo pkgInfo=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title feature must be requested before setContentView, and the title layout
		// can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_user_setting);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_user);
		
		// initViews fills the fields that initData and installListener dereference, so it has to
		// run first.
		initViews();
		initData();
		installListener();
		
		ShareSDK.initSDK(this);
	}
	
	@Override
	protected void onDestroy() {
		ShareSDK.stopSDK(this);
		
		super.onDestroy();
	}

	private void initViews() {
		setCustomTitle("设置");
		scrollView=(ScrollView)findViewById(R.id.scrollView1);
		txtFontSize=(TextView)findViewById(R.id.textView3);
		txtCached=(TextView)findViewById(R.id.textViewCachedValue);
		btnOffline=(LinearLayout)findViewById(R.id.setting_item_6);
		btnCleanCached=(LinearLayout)findViewById(R.id.setting_item_7);
		
		btnOffline.setClickable(true);
		btnCleanCached.setClickable(true);
	}
	
	private void initData() {
		setting=State.getInstance().getCommonSetting();
		
		// commonSetting holds key/value pairs; only the keys are read here
		for(int i=0;i<Configuration.commonSetting.length/2;i++){
			// If the key is missing or not an int, v stays 0: font size shows settingFontSize[0]
			// and a toggle is left unchecked.
			int v=0;
			try{
				v=setting.getInt(Configuration.commonSetting[i*2]);
			}catch (JSONException e){
				e.printStackTrace();
			}
			// The fontSize value indexes the label array, so a stored 2 shows settingFontSize[2].
			// Every other key must have a ToggleButton in the scroll view tagged with the same
			// string.
			if(Configuration.commonSetting[i*2].compareTo("fontSize")==0){
				txtFontSize.setText(Configuration.settingFontSize[v]);
			}else{
				ToggleButton btn=(ToggleButton)
					scrollView.findViewWithTag(Configuration.commonSetting[i*2]);
				btn.setChecked((v==1));
			}
		}
		
		// The size count runs in the background; the label is filled when MSGID_CACHED_STORAGE_GOT
		// arrives.
		startCalculateCached();
		
		try {
			pkgInfo=getPackageManager().getPackageInfo(getPackageName(),0); 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void installListener() {
		installCustomerTitleBack();
		
		View v=findViewById(R.id.setting_item_1);
		v.setClickable(true);
		v.setOnClickListener(this);
		ToggleButton btn=(ToggleButton)findViewById(R.id.setting_item_2);
		// Toggle listeners are attached after initData has set the checked states, so loading the
		// values does not write them back or call resetNightMode.
		btn.setOnCheckedChangeListener(this);
		ToggleButton btn1=(ToggleButton)findViewById(R.id.setting_item_3);
		btn1.setOnCheckedChangeListener(this);
		ToggleButton btn2=(ToggleButton)findViewById(R.id.setting_item_4);
		btn2.setOnCheckedChangeListener(this);
		ToggleButton btn3=(ToggleButton)findViewById(R.id.setting_item_5);
		btn3.setOnCheckedChangeListener(this);
		btnOffline.setOnClickListener(this);
		btnCleanCached.setOnClickListener(this);
		v=findViewById(R.id.setting_item_8);
		v.setClickable(true);
		v.setOnClickListener(this);
		v=findViewById(R.id.setting_item_9);
		v.setClickable(true);
		v.setOnClickListener(this);
		v=findViewById(R.id.setting_item_10);
		v.setClickable(true);
		v.setOnClickListener(this);
		v=findViewById(R.id.setting_item_11);
		v.setClickable(true);
		v.setOnClickListener(this);
		v=findViewById(R.id.setting_item_12);
		v.setClickable(true);
		v.setOnClickListener(this);
		v=findViewById(R.id.setting_item_13);
		v.setClickable(true);
		v.setOnClickListener(this);
		v=findViewById(R.id.setting_item_14);
		v.setClickable(true);
		v.setOnClickListener(this);
	}

	/**
	 * Adds the sizes of the cache directory and the current user root. If one measurement throws,
	 * that part counts as nothing, so a failed first read still reports the second folder alone.
	 */
	private void startCalculateCached(){
		Thread thread=new Thread(new Runnable(){
			public void run(){
				File f=new File(Configuration.cacheDir());
				long size=0;
				try {
					size=Utilities.getFileSize(f);
				} catch (Exception e) {
					e.printStackTrace();
				}
				File f1=new File(Configuration.currentUserRoot());
				try {
					size+=Utilities.getFileSize(f1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String s=Utilities.formetFileSize(size);
				// The text goes to the UI thread as a Message because this thread must not touch
				// txtCached.
				Message msg=new Message();
				msg.what=MSGID_CACHED_STORAGE_GOT;
				msg.obj=s;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}
	
	/**
	 * Deletes both folders measured by startCalculateCached, then sends a bare
	 * MSGID_CACHED_CLEANED with no payload.
	 */
	private void startCleanCached(){
		Thread thread=new Thread(new Runnable(){
			public void run(){
				File f=new File(Configuration.cacheDir());
				Utilities.deleteFolder(f, true);
				File f1=new File(Configuration.currentUserRoot());
				Utilities.deleteFolder(f1, true);
				Message msg=new Message();
				msg.what=MSGID_CACHED_CLEANED;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}
	
	/**
	 * Codes other than the three listed are ignored.
	 */
	protected void onMessage(Message msg) {
		switch(msg.what){
		case MSGID_CACHED_STORAGE_GOT:
			onCachedStorageGot(msg);
			break;
		case MSGID_CACHED_CLEANED:
			onCachedCleaned(msg);
			break;
		case MSGID_VERCHECK_RESULT:
			onVersionChecked(msg);
			break;
		}
	}
	
	private void onCachedStorageGot(Message msg){
		String s=(String)msg.obj;
		txtCached.setText(s);
		isCalculatingCached=false;
	}
	
	private void onCachedCleaned(Message msg){
		// Shows a formatted zero instead of counting again, because both measured folders were
		// just deleted.
		txtCached.setText(Utilities.formetFileSize(0));
		isCalculatingCached=false;
		stopProcessDialog();
		Toast.makeText(this, "清除完毕", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * arg1 is 1 when doPost returned true, and obj carries the query so its result or error can be
	 * read here.
	 */
	private void onVersionChecked(Message msg){
		boolean ret=false;
		if(msg.arg1==1){
			ret=true;
		}
		
		ServiceVercheckQuery query=
			(ServiceVercheckQuery)msg.obj;
		// The progress dialog is closed before either a toast or the update alert appears.
		stopProcessDialog();
		if(ret){
			JSONObject result=query.getResultObj();
			String content="";
			String url="";
			try {
				JSONArray items=
					result.getJSONArray("Items");
				// With no items there is no link, and no newer version to offer.
				if(items!=null && items.length()>0){
					content=items.getJSONObject(0).getString("Content");
					url=items.getJSONObject(0).getString("Link");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// An empty link, whether from no items or from a JSON failure, is reported as having
			// no newer version.
			if(url.length()==0){
				Toast.makeText(this, errCode.ErrMsg1(errCode.E_VERCHECK_NO_NEWER_VER), Toast.LENGTH_LONG).show();
				return;
			}
			// Final copy so the button listener below can capture it.
			final String link=url;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(content);
			builder.setTitle("必要更新");
			// The positive button only dismisses; the negative one opens the link.
			builder.setPositiveButton("暂时忽略", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("马上更新", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent it=new Intent(Intent.ACTION_VIEW,
							Uri.parse(link));
					// Pins the intent to the stock browser component; only where that is missing does
					// the system pick a handler for the link.
					it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
					try {
						startActivity(it);
					} catch (ActivityNotFoundException e) {
						// No stock browser here: any app that views the link opens it.
						startActivity(it.setComponent(null));
					}
					dialog.dismiss();
				}
			});
			Dialog dlg=builder.create();
			dlg.show();
		}else{
			Toast.makeText(this, 
					errCode.ErrMsgEx1(query.getErrCode(), query.getRespMessage()),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Items with ids in the switch return at once. The offline and clean-cache rows are not in the
	 * switch, so they fall through to the identity checks below.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.setting_item_1:
			onFontSizeClicked();
			return;			
		case R.id.setting_item_8:
			onWizardClicked();
			return;
		case R.id.setting_item_9:
			onFeedbackClicked();
			return;
		case R.id.setting_item_10:
			onVersionCheckClicked();
			return;
		case R.id.setting_item_11:
			onScoreClicked();
			return;
		case R.id.setting_item_12:
			onRecommentClicked();
			return;
		case R.id.setting_item_13:
			onTDActiviesClicked();
			return;
		case R.id.setting_item_14:
			onAboutClicked();
			return;
		}
		
		if(v==btnOffline){
			onOfflineClicked();
		}else if(v==btnCleanCached){
			onCleanCachedClicked();
		}
	}
	
	private void onOfflineClicked(){
		Intent intent=new Intent(this, UserOfflinedownActivity.class);
		startActivity(intent);
	}

	private void onWizardClicked(){
		Intent intent=new Intent(this, WizardActivity.class);
		startActivity(intent);
	}
	
	private void onFeedbackClicked(){
		Intent intent=new Intent(this, UserFeedbackActivity.class);
		startActivity(intent);
	}
	
	private void onVersionCheckClicked(){
		// versionName is needed for the query, so without package info no dialog or thread is
		// started.
		if(pkgInfo==null){
			return;
		}
		
		// This dialog is closed in onVersionChecked once the worker thread reports back.
		showProcessDialog("版本更新", "正在检测版本...");
		Thread thread = new Thread(new Runnable(){
			public void run() {
				ServiceVercheckQuery query=new ServiceVercheckQuery();
				query.setVer(pkgInfo.versionName);
				boolean ret=query.doPost();
				Message msg=new Message();
				msg.what=MSGID_VERCHECK_RESULT;
				msg.arg1=ret?1:0;
				msg.obj=query;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}
	
	private void onScoreClicked(){
		Toast.makeText(this, "score", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Hands the share text to whichever app handles a plain-text ACTION_SEND.
	 */
	private void onRecommentClickedv1(){
		Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,SHARE_CONTENT);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
	}
	
	/**
	 * Shares through the ShareSDK one-key dialog with fixed title, text and links.
	 */
	private void onRecommentClickedv2(){
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
		oks.setTitle(SHARE_TITLE);
		oks.setTitleUrl(SHARE_TITLE_URL);
		oks.setText(SHARE_CONTENT);
		oks.setUrl(SHARE_URL);
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://www.app-site.example");
		oks.setSilent(false);
		
		oks.setDialogMode();
		
		oks.show(this);
	}
	
	/**
	 * The dialog reports the chosen platform through onPlatformClicked, and touching outside it
	 * does not close it.
	 */
	private void onRecommentClicked(){
		UserRecommendDialog dialog=new UserRecommendDialog(this, 
				R.layout.layout_dialog_setting_recommend, R.style.Theme_dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCallback(this);
		dialog.show();
	}
	
	private void onTDActiviesClicked(){
		Intent intent=new Intent(this, TDNewsActivity.class);
		startActivity(intent);
	}
	
	private void onAboutClicked(){
		Intent intent=new Intent(this, AboutActivity.class);
		startActivity(intent);
	}
	
	private void onCleanCachedClicked(){
		// Ignored while the size is still being counted, so a clean cannot overlap the first
		// count.
		if(isCalculatingCached){
			return;
		}
		showProcessDialog("清除缓存", "正在清除缓存...");
		startCleanCached();
	}
	
	private void onFontSizeClicked(){
		AlertDialog.Builder builder=
				new AlertDialog.Builder(this);
		builder.setTitle("字体大小");
		builder.setItems(Configuration.settingFontSize, 
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// The chosen index is stored as the fontSize value, the same index initData reads
				// back into settingFontSize. For example, picking the third entry stores 2.
				State.getInstance().setCommonSettingItemValue("fontSize", which);
				txtFontSize.setText(Configuration.settingFontSize[which]);
				dialog.dismiss();
			}
		});
		
		builder.show();
	}

	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// The toggle's tag is the setting key, and its state is stored as 1 or 0. resetNightMode
		// runs after every toggle, not only the night-mode one.
		State.getInstance().setCommonSettingItemValue((String)buttonView.getTag(), 
				(isChecked?1:0));
		
		resetNightMode();
	}

	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		// Every platform except WeChat gets the prepared image as a file path.
		if(!Wechat.NAME.equals(platform.getName())){
			paramsToShare.setImagePath(prepareShareImage());
		}
	}

	public void onPlatformClicked(int platformId) {
		// 1: WeChat, 2: WeChat Moments, 3: Sina Weibo, 4: QQ
		switch(platformId){
		case UserRecommendDialog.PLATFORM_WECHAT:
			shareByWechat();
			break;
		case UserRecommendDialog.PLATFORM_WECHATCIRCLE:
			shareByWechatCircle();
			break;
		case UserRecommendDialog.PLATFORM_SINAWEIBO:
			shareBySinaWeibo();
			break;
		case UserRecommendDialog.PLATFORM_QQ:
			shareByQQ();
			break;
		}
	}
	
	/**
	 * For WeChat the prepared image is loaded from its path and passed as image data, and the post
	 * is shared as a web page pointing to SHARE_URL.
	 */
	private void shareByWechat(){
		Wechat.ShareParams sp = new Wechat.ShareParams();
		final String imagePath=prepareShareImage();
		sp.setImageData(ImageUtils.getImage(imagePath, 0, 0));
		sp.setText(SHARE_CONTENT);
		sp.setTitle(SHARE_TITLE);
		sp.setUrl(SHARE_URL);
		sp.setShareType(Platform.SHARE_WEBPAGE);
		
		Platform wechat=ShareSDK.getPlatform(this, Wechat.NAME);
		shareByPlatform(wechat,sp);
	}
	
	/**
	 * Same as shareByWechat except that the WeChat Moments platform is used.
	 */
	private void shareByWechatCircle(){
		Wechat.ShareParams sp = new Wechat.ShareParams();
		final String imagePath=prepareShareImage();
		sp.setImageData(ImageUtils.getImage(imagePath, 0, 0));
		sp.setText(SHARE_CONTENT);
		sp.setTitle(SHARE_TITLE);
		sp.setUrl(SHARE_URL);
		sp.setShareType(Platform.SHARE_WEBPAGE);
		
		Platform wechat=ShareSDK.getPlatform(this, WechatMoments.NAME);
		shareByPlatform(wechat,sp);
	}
	
	/**
	 * Weibo and QQ take the image as a file path plus a title link, and are shared as text.
	 */
	private void shareBySinaWeibo(){
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setText(SHARE_CONTENT);
		sp.setTitle(SHARE_TITLE);
		sp.setTitleUrl(SHARE_TITLE_URL);
		sp.setImagePath(prepareShareImage());
		sp.setShareType(Platform.SHARE_TEXT);
		
		Platform weibo=ShareSDK.getPlatform(this, SinaWeibo.NAME);
		shareByPlatform(weibo,sp);
	}
	
	private void shareByQQ(){
		Platform.ShareParams sp = new Platform.ShareParams();
		
		sp.setText(SHARE_CONTENT);
		sp.setTitle(SHARE_TITLE);
		sp.setTitleUrl(SHARE_TITLE_URL);
		sp.setImagePath(prepareShareImage());
		sp.setShareType(Platform.SHARE_TEXT);
		
		Platform qq=ShareSDK.getPlatform(this, QQ.NAME);
		shareByPlatform(qq,sp);
	}
	
	private void shareByPlatform(Platform plat,Platform.ShareParams sp){
		// The progress dialog kept in pd can be cancelled by the user. Each of the three listener
		// callbacks below calls stopProcessDialog.
		pd=ProgressDialog.show(this, "分享", "正在进行分享操作...",true,true);
		plat.setPlatformActionListener(this);
		// Results arrive through this activity's onCancel, onComplete or onError, because it was
		// just set as the listener.
		plat.share(sp);
	}
	
	/**
	 * Cancel, success and error are handled alike: the progress dialog closes and no message is
	 * shown.
	 */
	public void onCancel(Platform platform, int action) {
		stopProcessDialog();
	}

	public void onComplete(Platform platform, int action,
			HashMap<String, Object> results) {
		stopProcessDialog();
	}

	public void onError(Platform platform, int action, Throwable t) {
		stopProcessDialog();
	}
}
