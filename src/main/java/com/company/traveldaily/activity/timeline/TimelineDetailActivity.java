/*
 * Shows a web page whose address comes from the launching intent's "url" extra, in a zoomable
 * WebView under a custom title bar. Link clicks keep loading inside the same view.
 */
package com.company.traveldaily.activity.timeline;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.base.baseNormalActivity;

public class TimelineDetailActivity extends baseNormalActivity {

	protected WebView content = null;

	protected String url = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title has to be requested before setContentView, because Android will not
		// accept window features once content has been added.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_timeline_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_user);
		initViews();
		initData();
		installListener();
		// Runs last because it needs both the WebView from initViews and the address read by
		// initData.
		startLoad();
	}

	private void initData() {
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			this.url = extras.getString("url");
		}
	}

	private void initViews() {
		setTitle("动点");
		setCustomTitle("动点");
		content = (WebView) this.findViewById(R.id.webView1);
		content.setWebViewClient(new ContentWebViewClient());
		content.getSettings().setDefaultTextEncodingName("UTF-8");
		// 设置出现缩放工具
		content.getSettings().setBuiltInZoomControls(true);
		// 设置可以支持缩放
		content.getSettings().setSupportZoom(true);
		content.setSaveEnabled(true);
	}

	private void installListener() {
		installCustomerTitleBack();
	}

	private void startLoad() {
		content.loadUrl(this.url);
	}

	private class ContentWebViewClient extends WebViewClient {

		/**
		 * Loading the link here and returning true keeps the navigation inside this WebView rather
		 * than passing it on to another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
