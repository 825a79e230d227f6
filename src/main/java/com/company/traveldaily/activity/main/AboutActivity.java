/*
 * Shows an about screen with the app logo and a line giving the installed version name. onCreate
 * sets up the custom title bar. initViews then fills in the version text and fades both views in.
 * installListener wires the title back action from the base class.
 */
package com.company.traveldaily.activity.main;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.base.baseGestureRightCloseActivity;

public class AboutActivity extends baseGestureRightCloseActivity {
	private TextView version = null;
	private ImageView logo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView adds content, and the
		// title layout is set right after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_main_about);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  
                R.layout.title_user); 
		initViews();
		installListener();
	}
	
	private void initViews() {
		setCustomTitle("关于");
		
		this.logo = (ImageView)findViewById(R.id.imageView1);
		
		this.version = (TextView)findViewById(R.id.textView1);
		// If the package lookup fails, the text is left ending in "v" with no version after it.
		String v = "当前版本为\tv";
		try {
			PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			v += pkgInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		this.version.setText(v);
		
		// Both views start hidden and are made visible only when the fade ends. One Animation
		// object drives both, so they appear together after a 500 ms offset plus a 1000 ms fade.
		this.logo.setVisibility(View.INVISIBLE);
		this.version.setVisibility(View.INVISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadein);
		anim.setDuration(1000);
		anim.setStartOffset(500);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				logo.setVisibility(View.VISIBLE);
				version.setVisibility(View.VISIBLE);
			}
		});
		this.logo.startAnimation(anim);
		this.version.startAnimation(anim);
	}
	
	private void installListener() {
		installCustomerTitleBack();
	}
}
