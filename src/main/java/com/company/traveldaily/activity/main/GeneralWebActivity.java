/*
 * Opens the page whose address arrives in the "url" intent extra, inside a zoomable WebView under
 * a custom title bar. onCreate runs view setup, reads the extra, wires the title back action and
 * then loads, so the WebView exists before startLoad uses it.
 */
package com.company.traveldaily.activity.main;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.base.baseNormalActivity;

public class GeneralWebActivity extends baseNormalActivity {
	protected WebView content = null;
	protected String url = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_general_web);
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
			// url stays null when the intent carries no extras.
			url = extras.getString("url");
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
		this.content.loadUrl(this.url);
	}
	
	/**
	 * Returning true after loading the link itself keeps followed links inside this WebView
	 * instead of handing them to another app.
	 */
	private class ContentWebViewClient extends WebViewClient {  
	    @Override  
	    public boolean shouldOverrideUrlLoading(WebView view,String url){
	        view.loadUrl(url);  
	        return true;  
	    }  
	}
}
