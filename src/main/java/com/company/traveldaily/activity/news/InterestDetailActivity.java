/*
 * Shows the page linked to an interest item whose numeric id arrives in the "id" intent extra.
 * startLoad sends an InterestGoQuery for that id and the current user on a background thread. The
 * result comes back through the base class handler to onMessage. A good reply loads the first
 * item's Link into the WebView; any failure instead renders the reason as a small HTML page whose
 * text size follows the fontSize setting.
 */
package com.company.traveldaily.activity.news;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.base.baseNormalActivity;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.interest.InterestGoQuery;
import com.company.traveldaily.state.State;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestDetailActivity extends baseNormalActivity {
	static final int MSGID_INTERESTLINK_GOT = 1;
	
	protected WebView content = null;
	protected int id = 0;
	protected String url = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_timeline_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  
                R.layout.title_user); 
		initViews();
		initData();
		installListener();
		startLoad();
	}
	
	private void initData() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt yields 0 when the key is missing, so id 0 is sent in that case.
			id = extras.getInt("id");
		}
	}
	
	private void initViews() {
		this.setTitle("环球旅讯");
		this.setCustomTitle("环球旅讯");
		this.content = (WebView)findViewById(R.id.webView1);
		this.content.setWebViewClient(new ContentWebViewClient());
		this.content.getSettings().setDefaultTextEncodingName("UTF-8");
		this.content.getSettings().setBuiltInZoomControls(true);
		this.content.getSettings().setSupportZoom(true);
		this.content.setSaveEnabled(true);
	}
	
	private void installListener() {
		installCustomerTitleBack();
	}
	
	private void startLoad() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				InterestGoQuery query = new InterestGoQuery();
				// Users who are not logged in are sent as user id 0.
				if (State.getInstance().isLogin()) {
					query.setUserid(State.getInstance().getUser().getId());
				} else {
					query.setUserid(0);
				}
				query.setId(id);
				// The network call runs off the main thread. The query itself is handed back in
				// obj so the handler can read its result and error fields.
				boolean ret = query.doPost();
				Message msg = new Message();
				msg.what = MSGID_INTERESTLINK_GOT;
				msg.arg1 = (ret ? 1 : 0);
				msg.obj = query;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}
	
	@Override
	protected void onMessage(Message msg) {
		switch (msg.what) {
		case MSGID_INTERESTLINK_GOT:
			handleInterestGot(msg);
			break;
		}
	}
	
	private void handleInterestGot(Message msg) {
		boolean ret = (msg.arg1 == 1 ? true : false);
		InterestGoQuery query = (InterestGoQuery) msg.obj;
		// A failed call or a non-S_OK code shows the server's response message as the page.
		if (ret == true && query.getErrCode() == errCode.S_OK) {
			showSuccessPage(msg);
		} else {
			showFailedPage(query.getRespMessage());
		}
	}
	
	private void showSuccessPage(Message msg) {
		InterestGoQuery query = (InterestGoQuery) msg.obj;
		JSONObject resultObj = query.getResultObj();
		JSONArray items;
		try {
			items = resultObj.getJSONArray("Items");
			if (items == null)
			{
				showFailedPage("服务器返回异常结果！");
			}
			else
			{
				if (items.length() == 0)
				{
					showFailedPage("服务器返回结果为空！");
				}
				else
				{
					// Only the first item is used; any further items are ignored.
					this.url = items.getJSONObject(0).getString("Link");
					Log.d("url", this.url);
					this.content.loadUrl(this.url);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure shows the exception text itself as the page.
			showFailedPage(e.toString());
		}
	}
	
	private void showFailedPage(String msg) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head>");
		sb.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");
		int fontSize = State.getInstance().getCommonSettingItemValue("fontSize");
		// fontSize values 0 to 3 map to smaller, normal, larger and largest text; 1 and any
		// unknown value fall to NORMAL.
		switch (fontSize) {
		case 0:
			content.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
			break;
		case 1:
		default:
			content.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
			break;
		case 2:
			content.getSettings().setTextSize(WebSettings.TextSize.LARGER);
			break;
		case 3:
			content.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
			break;
		}
		sb.append("</head><body>");
		sb.append(msg);
		sb.append("</body></html>");
		// With a null base URL, the page is rendered from the string built here and decoded as
		// UTF-8.
		content.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
	}
	
	/**
	 * Keeps followed links inside this WebView instead of passing them to another app.
	 */
	private class ContentWebViewClient extends WebViewClient {  
	    @Override  
	    public boolean shouldOverrideUrlLoading(WebView view,String url){
	        view.loadUrl(url);  
	        return true;  
	    }  
	}
}
