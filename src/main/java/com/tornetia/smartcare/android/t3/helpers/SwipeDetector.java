/*
 * Records where each touch starts. On release it marks the gesture as a swipe when horizontal
 * travel exceeds both 100 px and the vertical travel. The flag keeps its value until the next
 * touch starts.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that remembers whether the last gesture was a horizontal swipe. It never
 * consumes the touch, so click listeners still fire and can ask swipeDetected().
 */
public class SwipeDetector implements View.OnTouchListener {

	// Minimum horizontal travel, in pixels, for a swipe
	private static final int MIN_DISTANCE = 100;

	private float downX;
	private float downY;
	private boolean swiped;

	public boolean swipeDetected() {
		return swiped;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			swiped = false;
			break;
		case MotionEvent.ACTION_UP:
			float deltaX = event.getX() - downX;
			float deltaY = event.getY() - downY;
			// Example: down at (10, 50) and up at (150, 90) give deltaX 140, which beats 100 and
			// 40, so this is a swipe. A move of exactly 100 px is not, because both tests are
			// strict.
			swiped = Math.abs(deltaX) > MIN_DISTANCE && Math.abs(deltaX) > Math.abs(deltaY);
			break;
		}
		return false;
	}
}
