/*
 * Registration screen that checks the email and password locally and then sends UserRegisterQuery
 * on a worker thread. On success it returns the account and password to the caller with
 * RESULT_FIRST_USER and finishes. On failure it shows a toast built by errCode.ErrMsgEx1.
 */
package com.company.traveldaily.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.company.traveldaily.R;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.user.UserRegisterQuery;

public class UserRegisterActivity extends UserBaseActivity implements View.OnClickListener {

	/**
	 * Carried in Message.arg1 rather than what; arg2 holds the success flag.
	 */
	static final int MSGID_REGISTER = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_user_register);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_user);
		
		initViews();
		installListener();
	}
	
	private void initViews() {
		setCustomTitle("注册");
	}
	
	private void installListener() {
		findViewById(R.id.button1).setOnClickListener(this);		
		findViewById(R.id.imageButton1).setOnClickListener(this);
		// Makes the text act as a link to the service terms screen.
		findViewById(R.id.textView1).setClickable(true);
		findViewById(R.id.textView1).setOnClickListener(this);
		
		installCustomerTitleBack();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.textView1: onServiceItemsClicked(); break;
		case R.id.button1: onRegisterButtonClicked(); break;
		case R.id.imageButton1: onCheckButtonClicked(); break;
		default: break;
		}
	}
	
	public void onRegisterButtonClicked() {
		EditText editName = (EditText) findViewById(R.id.editText1);
		EditText editPassword = (EditText) findViewById(R.id.editText2);
		
		final String account = editName.getText().toString();
		final String password = editPassword.getText().toString();
		
		// The only email check is an '@' somewhere, so "a@" passes and "abc" fails; a
		// five-character password such as "12345" is rejected.
		if (account.indexOf("@") < 0) {
			Toast.makeText(this, "请输入正确的邮箱地址！", Toast.LENGTH_SHORT).show();
		} else if (password.length() < 6){
			Toast.makeText(this, "密码长度不能小于6个字符！", Toast.LENGTH_SHORT).show();
		} else {
			showProcessDialog("注册", "正在注册，请稍等...");
			// The request runs off the UI thread; account and password are captured as finals.
			Thread thread = new Thread(new Runnable(){
			
				@Override
				public void run() {
					UserRegisterQuery query = new UserRegisterQuery();
					query.setMail(account);
					query.setPassword(password);
					
					boolean ret  = query.doPost();
					Message msg = new Message();
					msg.arg1 = MSGID_REGISTER;
					// 1 when doPost returned true, otherwise 0.
					msg.arg2 = ret ? 1 : 0;
					msg.obj = query;
					handler.sendMessage(msg);
				}
			});
			thread.start();
		}
	}
	
	public void onCheckButtonClicked() {
	}
	
	public void onServiceItemsClicked() {
		Intent intent = new Intent(this, UserServiceItemsActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onMessage(Message msg) {
		switch(msg.arg1) {
		case MSGID_REGISTER: handleRegisterMessage(msg); break;
		default: break;
		}
	}
	
	private void handleRegisterMessage(Message msg) {
		// Success depends only on the doPost result; the query's error code is read only to build
		// the failure message.
		boolean ret = msg.arg2 == 1?true:false;
		UserRegisterQuery query = (UserRegisterQuery) msg.obj;
		
		stopProcessDialog();
		if (ret) {
			// The fields are read again when the reply arrives, so any edits made while waiting
			// are what gets returned.
			EditText editName = (EditText) findViewById(R.id.editText1);
			EditText editPassword = (EditText) findViewById(R.id.editText2);
			final String account = editName.getText().toString();
			final String password = editPassword.getText().toString();
			Intent resultIntent = new Intent();
			resultIntent.putExtra("ret", "success");
			resultIntent.putExtra("name", account);
			resultIntent.putExtra("password", password);
			// Callers should check for RESULT_FIRST_USER and read the "ret", "name" and "password"
			// extras.
			setResult(RESULT_FIRST_USER, resultIntent);
			finish();
		} else {
			Toast.makeText(this,
					errCode.ErrMsgEx1(query.getErrCode(),query.getRespMessage()),
					Toast.LENGTH_LONG).show();
		}
	}
}
