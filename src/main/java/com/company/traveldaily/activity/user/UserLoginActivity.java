/*
 * Signs a user in either with email and password or through Sina Weibo or QZone via ShareSDK, then
 * returns RESULT_FIRST_USER to the caller and finishes. Each server login runs on a worker thread
 * that posts the query, stores the first returned user in State, uploads favorites saved while
 * anonymous and sends a MSGID_LOGIN message; handleLoginMessage tells the two kinds apart by the
 * query type in obj. Third-party login first goes through authorize and the PlatformActionListener
 * callbacks, which all funnel into a MSGID_3RDPARTY_LOGIN message before the server login starts.
 * ShareSDK is initialized in onCreate and stopped in onDestroy.
 */
package com.company.traveldaily.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.company.traveldaily.R;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.user.UserFavoriteAddQuery;
import com.company.traveldaily.query.user.UserLoginQuery;
import com.company.traveldaily.query.user.UserOtherLoginQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.Configuration;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends UserBaseActivity implements View.OnClickListener, PlatformActionListener  {
	/*
	 * 子消息ID定义
	 */
	static final int MSGID_LOGIN = 1;			//登录消息
	static final int MSGID_3RDPARTY_LOGIN = 2;	//第三方登录消息
	
	/**
	 * arg1 codes for MSGID_3RDPARTY_LOGIN messages; inside this class this RESULT_OK hides
	 * Activity.RESULT_OK, so here it means 1.
	 */
	static final int RESULT_ERROR = 0;
	static final int RESULT_OK = 1;
	static final int RESULT_CANCEL = 2;
	
	/*
	 * 子对象定义
	 */
	private HashMap<String, Object> loginInfo = null;
	
	/*
	 * 微博参数
	 */
	static final int PLATNAME_SINAWEIBO = 1;
	/**
	 * Platform codes passed to the server through setPlatform; the platform field stays 0 until a
	 * supported platform's message has been handled.
	 */
	static final int PLATNAME_QQ = 2;
	
	private int platform = 0;
	/**
	 * Profile values copied from the platform's stored data on the UI thread and read afterwards
	 * by the login worker thread.
	 */
	private String uuid = null;
	private String username = null;
	private String nickname = null;
	private String photo = null;
	private String intro = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_user_login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_user);

		initViews();
		installListener();
		
		// 初始化入口
		ShareSDK.initSDK(this);
	}

	@Override
	protected void onDestroy() {
		// 结束入口
		ShareSDK.stopSDK(this);
		
		super.onDestroy();
	}
	
	private void initViews() {
		this.setCustomTitle("登录");
	}
	
	private void installListener() {
		this.findViewById(R.id.button1).setOnClickListener(this);
		this.findViewById(R.id.button2).setOnClickListener(this);
		this.findViewById(R.id.button3).setOnClickListener(this);
		this.findViewById(R.id.imageButton1).setOnClickListener(this);
		this.findViewById(R.id.imageButton2).setOnClickListener(this);
		
        installCustomerTitleBack();
	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
	        case R.id.button1:
	        	onForgetPasswordButtonClicked();
	        	break;
	        case R.id.button2:
	        	onLoginButtonClicked();
	        	break;
	        case R.id.button3:
	        	onRegisterButtonClicked();
	        	break;
	        case R.id.imageButton1:
	        	onWeiboButtonClicked();
	        	break;
	        case R.id.imageButton2:
	        	onQQButtonClicked();
	        	break;
        }
	}
	
    private void onLoginButtonClicked() {
		EditText editName = (EditText)this.findViewById(R.id.editText1);
		EditText editPassword = (EditText)this.findViewById(R.id.editText2);
        final String account = editName.getText().toString();
        
        final String password = editPassword.getText().toString();

        // Only checks that '@' appears somewhere: "a@b" and "@b" pass, "ab" fails. Next, passwords
        // shorter than 6 characters, such as "abc12", are rejected. Neither failure starts a
        // request.
        if (account.indexOf("@")<0 ) {
        	Toast.makeText(this, "请输入正确的邮箱地址！", Toast.LENGTH_SHORT).show();
        }else if (password.length() < 6) {
        	Toast.makeText(this, "密码长度不能小于6个字符！", Toast.LENGTH_SHORT).show();
        }
        else {
    		this.showProcessDialog("登录","正在登录，请稍等...");
    		
	        Thread thread = new Thread(new Runnable(){
	                
					@Override
					public void run() {        
				    	UserLoginQuery query = new UserLoginQuery();
				    	query.setMail(account);
				    	query.setPassword(password);
				    	boolean ret = query.doPost();
				    	
				    	Message msg = new Message();
				    	msg.what = MSGID_LOGIN;
				    	msg.arg1 = (ret) ? 1 : 0;
				    	msg.obj = query;
				    	// arg1 carries only the doPost result. handleResult must succeed before
				    	// uploadFavorites, because the upload reads the user id that onUserLogin
				    	// put into State.
				    	if (ret && handleResult(query))
				    	{
				    		uploadFavorites();
				    	}
				    	handler.sendMessage(msg);
					}
					
					public boolean handleResult(UserLoginQuery query){
						boolean ret = false;
						try {
							// Only the first entry of Items is used; a missing or empty array
							// throws JSONException, which is caught below and yields false.
							JSONArray arr = query.getResultObj().getJSONArray("Items");
							JSONObject obj = arr.getJSONObject(0);
							// The typed password is added to the record before it goes to State,
							// and is also set on the resulting user.
							obj.put("Password", query.getPassword());
							State.getInstance().onUserLogin(arr.getJSONObject(0));
							State.getInstance().getUser().setPassword(query.getPassword());
							ret = true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return ret;
					}
					
					public void uploadFavorites(){
						UserFavoriteAddQuery query = new UserFavoriteAddQuery();
						// An empty string means nothing was saved anonymously, so no request is
						// made. The local list is cleared only after a successful post, so a
						// failed upload keeps it for a later login.
						String newsid = Configuration.readAnonymousFavoritesString();
						if (newsid.length()!=0)
						{
							query.setUserid(State.getInstance().getUser().getId());
							query.setNewsid(newsid);
							boolean ret = query.doPost();
							if (ret)
							{
								Configuration.cleanAnonymousFavorites();
							}
						}							
					}
	        	});
	        thread.start();
        }
    }
    
    private void onRegisterButtonClicked() {
		Intent intent = new Intent(this, UserRegisterActivity.class);
		// Request code 1 is what onActivityResult matches to log in automatically after
		// registration.
		startActivityForResult(intent, 1);
    }
    
    private void onForgetPasswordButtonClicked() {
		Intent intent = new Intent(this, UserForgetpasswordActivity.class);
		startActivity(intent);
    }
    
    private void onWeiboButtonClicked() {
    	// 新浪微博登录
    	authorize(new SinaWeibo(this));
    }
    
    private void onQQButtonClicked() {
    	// QQ登录
    	authorize(new QZone(this));
    }
    
	/** 第三方平台授权登录 */
	private void authorize(Platform plat) {
		if (plat == null) {
			return;
		}
		
		showProcessDialog("登录","正在登录，请稍等...");

		// A platform that already holds a non-empty user id skips the SDK round trip and posts the
		// same message the callbacks would send.
		if (plat.isValid()) {
			String userId = plat.getDb().getUserId();
			if (userId != null && userId.length() > 0) { //if user is already authorized
				Message msg = new Message();
				msg.what = MSGID_3RDPARTY_LOGIN;
				msg.obj = plat;
				msg.arg1 = RESULT_OK;
				handler.sendMessage(msg);
				return;
			} 
		}
		
		// Otherwise showUser fetches the account's profile and reports back through onComplete,
		// onCancel or onError with ACTION_USER_INFOR.
		plat.setPlatformActionListener(this);
		plat.SSOSetting(false);
		plat.showUser(null);
	}
	
	@Override
	protected void onMessage(Message msg) {
		switch (msg.what) {
		case MSGID_LOGIN:
			handleLoginMessage(msg);
			
			break;
		case MSGID_3RDPARTY_LOGIN:
			handle3rdLoginMessage(msg);
			
			break;
		}
	}
	
	private void handleLoginMessage(Message msg) {
		this.stopProcessDialog();

		// Both login paths send MSGID_LOGIN, so the query class in obj selects the handler; any
		// other obj is ignored once the dialog is closed.
		if (msg.obj instanceof UserLoginQuery) {
			handleNormalLoginMessage(msg);
		} else if (msg.obj instanceof UserOtherLoginQuery) {
			handleOtherLoginMessage(msg);
		}
	}
	
	private void handleNormalLoginMessage(Message msg) {
    	boolean ret = (msg.arg1 == 1)? true : false;
    	UserLoginQuery query = (UserLoginQuery)msg.obj;
    	
    	if (ret){
    		//返回已经登录过
    		this.setResult(RESULT_FIRST_USER, null);
    		this.finish();
    	} else {
    		Toast.makeText(this, errCode.ErrMsgEx1(query.getErrCode(), query.getRespMessage()), Toast.LENGTH_LONG).show();
    	}
	}
	
	private void handleOtherLoginMessage(Message msg) {
    	boolean ret = (msg.arg1 == 1)? true : false;
    	UserOtherLoginQuery query = (UserOtherLoginQuery)msg.obj;
    	
    	this.stopProcessDialog();
    	if (ret){
    		//返回已经登录过
    		this.setResult(RESULT_FIRST_USER, null);
    		this.finish();
    	} else {
    		Toast.makeText(this, errCode.ErrMsgEx1(query.getErrCode(), query.getRespMessage()), Toast.LENGTH_LONG).show();
    	}
	}
	
	private void handle3rdLoginMessage(Message msg) {
		// Cancel and error both end here: the dialog is closed and no message is shown.
		if (msg.arg1 != RESULT_OK)
		{
			this.stopProcessDialog();
			return;
		}
		
		Platform plat = (Platform) msg.obj;
		// The match is on the SDK's platform name; any other name ends the attempt with a toast.
		if (plat.getName().equals("QZone") ){
			platform = PLATNAME_QQ;
		} else if (plat.getName().equals("SinaWeibo")){
			platform = PLATNAME_SINAWEIBO;
		} else {
			this.stopProcessDialog();
			Toast.makeText(this, "Unsupported platform: " + plat.getName(), Toast.LENGTH_LONG).show();
			return;
		}
		uuid = plat.getDb().getUserId();
		username = plat.getDb().getUserName();
		nickname = plat.getDb().get("nickname");
		photo = plat.getDb().getUserIcon();
		if (platform == PLATNAME_SINAWEIBO)
		{
			intro = "";
		}
		else
		{
			intro = "";
		}
		// The platform's stored account is removed only after its fields have been copied into the
		// activity.
		plat.removeAccount();

		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				UserOtherLoginQuery query = new UserOtherLoginQuery();
				query.setPlatform(platform);
				query.setUuid(uuid);
				query.setUsername(username);
				query.setNickname(nickname);
				query.setPhoto(photo);
				query.setIntro(intro);
				
				boolean ret = query.doPost();
				
				Message msg = new Message();
				msg.what = MSGID_LOGIN;
				msg.arg1 = (ret) ? 1 : 0;
				msg.obj = query;
				// Same order as the email login: user into State, then favorites upload, then the
				// message to the UI.
				if (ret && handleResult(query))
				{
					uploadFavorites();
				}
				handler.sendMessage(msg);
			}
			
			public boolean handleResult(UserOtherLoginQuery query){
				boolean ret = false;
				try {
					JSONArray arr = query.getResultObj().getJSONArray("Items");
					JSONObject obj = arr.getJSONObject(0);
					// Third-party accounts have no password here, so an empty one is stored in
					// both places.
					obj.put("Password", "");
					State.getInstance().onUserLogin(arr.getJSONObject(0));
					State.getInstance().getUser().setPassword("");
					ret = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return ret;
			}
			
			public void uploadFavorites(){
				UserFavoriteAddQuery query = new UserFavoriteAddQuery();
				String newsid = Configuration.readAnonymousFavoritesString();
				if (newsid.length()!=0)
				{
					query.setUserid(State.getInstance().getUser().getId());
					query.setNewsid(newsid);
					boolean ret = query.doPost();
					if (ret)
					{
						Configuration.cleanAnonymousFavorites();
					}
				}							
			}
		});
        thread.start();
	};
	
	@Override
	public void onCancel(Platform plat, int action) {
		// Only the user-info action is handled, matching the showUser call in authorize.
		if (action == Platform.ACTION_USER_INFOR) {
			this.stopProcessDialog();
			Message msg = new Message();
			msg.what = MSGID_3RDPARTY_LOGIN;
			msg.obj = plat;
			msg.arg1 = RESULT_CANCEL;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> data) {
		if (action == Platform.ACTION_USER_INFOR) {
			// The profile map is kept in loginInfo, while the server login reads the platform's
			// stored data instead.
			loginInfo = data;
			Message msg = new Message();
			msg.what = MSGID_3RDPARTY_LOGIN;
			msg.obj = plat;
			msg.arg1 = RESULT_OK;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onError(Platform plat, int action, Throwable throwable) {
		if (action == Platform.ACTION_USER_INFOR) {
			this.stopProcessDialog();
			Message msg = new Message();
			msg.what = MSGID_3RDPARTY_LOGIN;
			msg.obj = plat;
			msg.arg1 = RESULT_ERROR;
			handler.sendMessage(msg);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Without Intent data the result is empty and nothing happens. After a registration that
		// returns "success", the name and password it sent are filled in and the usual login runs
		// at once, including its checks.
		String registerResult = (data != null) ? data.getStringExtra("ret") : "";
        switch(requestCode){  
        case 1:  
            if ("success".equals(registerResult))
            {
        		EditText editName = (EditText)findViewById(R.id.editText1);
    			EditText editPassword = (EditText)findViewById(R.id.editText2);

    			editName.setText(data.getStringExtra("name"));
    			editPassword.setText(data.getStringExtra("password"));
    			
            	onLoginButtonClicked();
            }
            break;  
        }      
	}	
}
