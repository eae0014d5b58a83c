package de.veldalin.bosch.measuringcamera.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * Restarts an activity with the intent it was started with, so its texts load again in the
 * current language.
 */
public class ActivityHelper {

	public static void restart(Activity activity) {
		// Read before finish, so the new instance starts with the same action, data and extras.
		Intent intent = activity.getIntent();
		activity.finish();
		activity.startActivity(intent);
	}
}
