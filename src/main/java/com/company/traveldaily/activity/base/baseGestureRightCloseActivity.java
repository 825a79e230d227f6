/*
 * Closes the activity when the inherited onFlingRight hook reports a rightward fling, and returns
 * false afterwards.
 */
package com.company.traveldaily.activity.base;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class baseGestureRightCloseActivity extends baseGestureNormalActivity implements GestureDetector.OnGestureListener {
	
	@Override
	protected boolean onFlingRight(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
		finish();		
		return false;
	}

}
