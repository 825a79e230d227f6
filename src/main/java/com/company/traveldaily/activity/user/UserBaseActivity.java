/*
 * Base class for user screens: a rightward fling closes the current activity.
 */
package com.company.traveldaily.activity.user;

import android.view.MotionEvent;

import com.company.traveldaily.activity.base.baseGestureNormalActivity;

public class UserBaseActivity extends baseGestureNormalActivity {
	@Override
	protected boolean onFlingRight(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		this.finish();
		return false;
	}
}
