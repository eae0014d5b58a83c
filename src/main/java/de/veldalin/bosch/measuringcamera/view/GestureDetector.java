package de.veldalin.bosch.measuringcamera.view;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Android's gesture detector plus an onUp call when the finger lifts. onUp comes before the
 * platform detector sees the same event, so an add mode settles its new object before a tap on it
 * is reported.
 */
public class GestureDetector {
	private final android.view.GestureDetector detector;
	private final SimpleOnGestureListener listener;

	public GestureDetector(Context context, SimpleOnGestureListener listener) {
		this.listener = listener;
		this.detector = new android.view.GestureDetector(context, listener);
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// Only the last finger lifting. ACTION_POINTER_UP from a further finger is no up here.
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			result = listener.onUp(event);
		}
		// A non-short-circuit or, so the platform detector sees every event even when onUp has
		// handled it.
		return detector.onTouchEvent(event) | result;
	}

	public static class SimpleOnGestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
		public boolean onUp(MotionEvent event) {
			return false;
		}
	}
}
