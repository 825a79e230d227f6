/*
 * Collects feedback text, email and mobile number, posts them on a worker thread, and handles the
 * result in onMessage. The progress dialog opens before the worker starts and is closed when the
 * result message arrives. On success the screen closes with a confirmation toast. On failure a
 * toast shows a message built from the query's error code and response message.
 */
package com.company.traveldaily.activity.user;

import android.os.Bundle;
import android.os.Message;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.company.traveldaily.R;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.service.ServiceFeedbackQuery;

public class UserFeedbackActivity extends UserBaseActivity {
	private final int MSGID_FEEDBACK_POST = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		setContentView(R.layout.layout_user_feedback);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_user);
		
		initViews();
		initData();
		installListener();
	}
	
	private void initViews() {
		setCustomTitle("意见反馈");
		showRightButton("发送");
	}
	
	private void initData() {
	}
	
	private void installListener() {
		installCustomerTitleBack();
	}
	
	@Override
	protected void OnCustomTitleRightTextClicked() {
		// The dialog is shown first and is closed only in handleFeedbackMessage.
		showProcessDialog("发送", "正在提交，请稍等...");
		
		EditText editContent = (EditText)findViewById(R.id.editText1);
		EditText editEmail = (EditText)findViewById(R.id.editText2);
		EditText editMobile = (EditText)findViewById(R.id.editText3);
		
		// Text is read on this thread, because the worker must not touch views.
		final String content = editContent.getText().toString();
		final String email = editEmail.getText().toString();
		final String mobile = editMobile.getText().toString();
		
		Thread thread = new Thread(new Runnable() {

			 @Override
			 public void run() {
				 ServiceFeedbackQuery query = new ServiceFeedbackQuery();
				 query.setMail(email);
				 query.setPhone(mobile);
				 query.setContent(content);
				 
				 // arg1 carries the doPost result, and obj carries the query so its error details
				 // can be shown.
				 boolean ret = query.doPost();
				 Message msg = new Message();
				 msg.what = MSGID_FEEDBACK_POST;
				 msg.arg1 = ret ? 1 : 0;
				 msg.obj = query;
				 handler.sendMessage(msg);
			 }

			});
			thread.start();
	}
	
	@Override
	protected void onMessage(Message msg) {
		switch(msg.what) {
		case MSGID_FEEDBACK_POST:
			handleFeedbackMessage(msg);
			break;
		}
	}
	
	private void handleFeedbackMessage(Message msg) {
		boolean ret = msg.arg1 == 1;
		
		ServiceFeedbackQuery query = (ServiceFeedbackQuery)msg.obj;
		stopProcessDialog();
		if(ret) {
			// The toast is built with this activity after finish(); finish does not stop it from
			// being shown.
			finish();
			Toast.makeText(this, "已发送成功", Toast.LENGTH_LONG).show();
		} else {
			// The failure text combines the error code with the server's response message.
			Toast.makeText(this, errCode.ErrMsgEx1(query.getErrCode(), query.getRespMessage()), Toast.LENGTH_LONG).show();
		}
		
	}
		
}
