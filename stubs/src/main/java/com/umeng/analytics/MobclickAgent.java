/*
 * Stand-in for the analytics SDK's agent (com.umeng.analytics.MobclickAgent): own code, records
 * nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
