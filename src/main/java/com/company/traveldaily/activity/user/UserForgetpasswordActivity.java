/*
 * Lets a user ask for a password reset by email. The typed address is posted from a worker thread
 * through ServicePwdresetQuery. The result comes back as a message with MSGID_FORGETPASSWORD in
 * arg1 and the success flag in arg2. onMessage then hides the input page and shows either the
 * success page or the failure page with the server's error text. The three overlapping pages are
 * switched only by visibility, and the next button's color follows whether the text looks like an
 * address.
 */
package com.company.traveldaily.activity.user;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.company.traveldaily.R;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.service.ServicePwdresetQuery;

public class UserForgetpasswordActivity extends UserBaseActivity implements View.OnClickListener, TextWatcher {
	/*
	 * 子消息ID定义
	 */
	static final int MSGID_FORGETPASSWORD = 1;			//取回密码消息

	
	/*
	 * 子对象
	 */
	private RelativeLayout pageInput = null;
	private RelativeLayout pageSuccess = null;
	private RelativeLayout pageFail = null;
	private Button nextButton = null;
	private EditText emailEdit = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_user_forgetpassword);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_user);

		initViews();
		installListener();
	}
	
	private void initViews() {
		this.pageInput = (RelativeLayout)findViewById(R.id.input_email);
		this.pageSuccess = (RelativeLayout)findViewById(R.id.sendemail_success);
		this.pageFail = (RelativeLayout)findViewById(R.id.op_fail);
		
		// Only the input page starts visible; handleForgetpasswordMessage later shows the success
		// or failure page.
		this.pageInput.setVisibility(View.VISIBLE);
		this.pageSuccess.setVisibility(View.INVISIBLE);
		this.pageFail.setVisibility(View.INVISIBLE);
		
		this.nextButton = (Button)findViewById(R.id.button1);
		this.emailEdit = (EditText)findViewById(R.id.editText1);
		
		this.setCustomTitle("忘记密码");
	}
	
	@Override
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button1:
        	onNextButtonClicked();
        	break;
        case R.id.imageView2:
		       onDeleteAllButtonClicked();
		       break;
        }
	}

	private void installListener() {
		this.nextButton.setOnClickListener(this);
		
		ImageView iv = (ImageView)this.findViewById(R.id.imageView2);
		iv.setClickable(true);
        iv.setOnClickListener(this);
        
        installCustomerTitleBack();
        
        this.emailEdit.addTextChangedListener(this);
	}
	
    private void onNextButtonClicked() {
    	showProcessDialog("取回密码","正在处理，请稍等...");
    	
		EditText editMail = (EditText)findViewById(R.id.editText1);
        // Read on the UI thread and captured as final, so the worker thread never touches the
        // view.
        final String mail = editMail.getText().toString();
        
        hideSoftInput(R.id.editText1);
        
        Thread thread = new Thread(new Runnable(){
                
				@Override
				public void run() {
					ServicePwdresetQuery query = new ServicePwdresetQuery();
			    	query.setMail(mail);
			    	boolean ret = query.doPost();

			    	Message msg = new Message();
			    	msg.arg1 = MSGID_FORGETPASSWORD;
			    	msg.arg2 = (ret) ? 1 : 0;
			    	// The query rides in obj so the UI side can read its error code and response
			    	// message on failure.
			    	msg.obj = query;
			    	handler.sendMessage(msg);
				}
        	});
        thread.start();
    }

    private void onDeleteAllButtonClicked() {
           EditText editText = (EditText)findViewById(R.id.editText1);
           editText.setText("");
    }
 
    @Override
    protected void onMessage(Message msg) {
    	switch (msg.arg1) {
    	case MSGID_FORGETPASSWORD:
    		handleForgetpasswordMessage(msg);
    		
    		break;
    	}
    }
    
    private void handleForgetpasswordMessage(Message msg) {
    	// arg2 is 1 only when doPost returned true.
    	boolean ret = (msg.arg2 == 1)? true : false;
    	ServicePwdresetQuery query = (ServicePwdresetQuery)msg.obj;
    	this.stopProcessDialog();
		// The input page is hidden whatever the outcome, so exactly one result page remains
		// visible.
		this.pageInput.setVisibility(View.INVISIBLE);
    	if (ret){
    		this.pageSuccess.setVisibility(View.VISIBLE);
    	} else {
			TextView v = (TextView)this.findViewById(R.id.TextView02);
			v.setText(errCode.ErrMsgEx1(query.getErrCode(), query.getRespMessage()));
        	this.pageFail.setVisibility(View.VISIBLE);
    	}
    }
    
	//重载父类标题栏返回按钮处理的方法
	@Override
	protected boolean onKeyDownBack() {
		boolean ret = true;
		//为提高用户体验，这里需要根据状态显示当前页面
		if (this.pageFail.getVisibility() == View.VISIBLE) {
			this.pageFail.setVisibility(View.INVISIBLE);
			this.pageInput.setVisibility(View.VISIBLE);
		}
		else {
			ret = super.onKeyDownBack();
		}
		return ret;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String sInput = emailEdit.getText().toString();
		// The index must be above 0, so a leading '@' still counts as invalid: "a@b" gives 1
		// (blue), "@b" gives 0 (gray), "ab" gives -1 (gray). Only the color changes here.
		if (sInput.indexOf("@")>0) {
			//改变颜色为蓝色
			nextButton.setBackgroundColor(Color.rgb(0x08, 0x98, 0xCC));
		} else {
			//改变颜色为灰色
			nextButton.setBackgroundColor(Color.rgb(0xB3,0xB3,0xB3));
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
