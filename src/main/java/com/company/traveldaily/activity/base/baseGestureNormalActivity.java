/*
 * Every touch that reaches the activity is fed to a GestureDetector before normal dispatch, and
 * the event is still passed on, so child views keep getting their touches. The detector calls
 * onFling here, which filters by speed and horizontal distance and forwards to the protected hooks
 * that subclasses override. The other listener callbacks do nothing.
 */
package com.company.traveldaily.activity.base;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A baseNormalActivity that watches every touch for a horizontal fling and reports it as
 * onFlingLeft (finger moving left) or onFlingRight (finger moving right).
 */
public class baseGestureNormalActivity extends baseNormalActivity implements GestureDetector.OnGestureListener {

	/**
	 * Pixels of horizontal travel between the down and up events.
	 */
	private static final int FLING_MIN_DISTANCE = 100;
	/**
	 * Pixels per second of horizontal speed, compared against the absolute value so that both
	 * directions qualify.
	 */
	private static final int FLING_MIN_VELOCITY = 100;

	private GestureDetector gestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(this, this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	protected boolean onFlingLeft(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	protected boolean onFlingRight(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// e1 can be null when the detector missed the down event, so the fling is ignored rather
		// than dereferenced.
		if (e1 == null || e2 == null || Math.abs(velocityX) <= FLING_MIN_VELOCITY) {
			return false;
		}
		// With e1.x = 300 and e2.x = 150 the finger moved 150 px left, over 100, so this is a left
		// fling. A 60 px move in either direction reaches neither branch.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
			return onFlingLeft(e1, e2, velocityX, velocityY);
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE) {
			return onFlingRight(e1, e2, velocityX, velocityY);
		}
		return false;
	}
}
