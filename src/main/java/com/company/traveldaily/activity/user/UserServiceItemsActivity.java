/*
 * Shows the service terms, a bundled HTML page from the app's assets, in a WebView under the
 * custom title bar. Loading starts at the end of onCreate, after the views are bound and the
 * listeners are set, and the OK button closes the screen.
 */
package com.company.traveldaily.activity.user;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.company.traveldaily.R;

public class UserServiceItemsActivity extends UserBaseActivity implements
        OnClickListener {

    protected WebView content = null;
    protected Button btnOK = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.layout_user_serviceitem);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title_user);
        initViews();
        installListener();
        startLoad();
    }

    private void initViews() {

        content = (WebView) findViewById(R.id.webView1);
        content.setWebViewClient(new ContentWebViewClient());
        // This encoding is used for the asset page when the page declares no charset of its own.
        content.getSettings().setDefaultTextEncodingName("UTF-8");
        content.getSettings().setBuiltInZoomControls(true);
        content.getSettings().setSupportZoom(true);
        content.setSaveEnabled(true);

        btnOK = (Button) findViewById(R.id.button1);

        setCustomTitle("服务条款");
    }

    private void installListener() {
        btnOK.setOnClickListener(this);
        installCustomerTitleBack();
    }

    private void startLoad() {
        content.loadUrl("file:///android_asset/serviceitem.html");
    }

    @Override
    public void onClick(View v) {
        if (v == btnOK) {
            finish();
        }
    }

    // Keeps link navigation inside this WebView
    private class ContentWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true stops the system from handing the link to
            // another app.
            view.loadUrl(url);
            return true;
        }
    }
}
