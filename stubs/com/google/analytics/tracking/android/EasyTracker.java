package com.google.analytics.tracking.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Analytics v2's EasyTracker, which no package registry serves. It sends
 * nothing anywhere: each start and stop is kept in memory as "start:Name" or "stop:Name".
 */
public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();

	public final List<String> events = new ArrayList<String>();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
		events.add("start:" + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		events.add("stop:" + activity.getClass().getSimpleName());
	}
}
