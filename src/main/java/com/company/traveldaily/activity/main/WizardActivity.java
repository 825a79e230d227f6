package com.company.traveldaily.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.company.traveldaily.R;
import com.company.traveldaily.utils.Configuration;

/**
 * The launcher. On the first start it shows the guide; its button records the first-start mark
 * and opens HomeActivity. Later starts go straight to HomeActivity. Opened from the settings (an
 * intent without ACTION_MAIN) it shows the guide and its button returns.
 */
public class WizardActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final boolean launched = Intent.ACTION_MAIN.equals(getIntent().getAction());
		final SharedPreferences prefs = getSharedPreferences(Configuration.APP_PRES_SET, MODE_PRIVATE);
		if (launched && prefs.getBoolean(Configuration.APP_PRES_FIRST_MARK, false)) {
			openHome();
			return;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_main_wizard);
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (launched) {
					prefs.edit().putBoolean(Configuration.APP_PRES_FIRST_MARK, true).commit();
					openHome();
				} else {
					finish();
				}
			}
		});
	}

	private void openHome() {
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}
}
