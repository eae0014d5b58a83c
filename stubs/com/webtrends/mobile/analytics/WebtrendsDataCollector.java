package com.webtrends.mobile.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Webtrends SDK's data collector. It sends nothing anywhere: each event is kept in
 * memory as "kind:name", so a run can see what the app reported.
 */
public class WebtrendsDataCollector {
	private static final WebtrendsDataCollector INSTANCE = new WebtrendsDataCollector();

	public final List<String> events = new ArrayList<String>();
	Context context;

	public static WebtrendsDataCollector getInstance() {
		return INSTANCE;
	}

	public void onActivityStart(String name, Map<String, String> params)
			throws IllegalWebtrendsParameterValueException {
		record("start", name);
	}

	public void onScreenView(String path, String description, String type,
			Map<String, String> params, String contentGroup) throws IllegalWebtrendsParameterValueException {
		record("view", path);
	}

	public void onActivityEnd(String name, Map<String, String> params)
			throws IllegalWebtrendsParameterValueException {
		record("end", name);
	}

	private void record(String kind, String name) throws IllegalWebtrendsParameterValueException {
		if (context == null) {
			throw new IllegalWebtrendsParameterValueException("collector not configured");
		}
		if (name == null || name.length() == 0) {
			throw new IllegalWebtrendsParameterValueException("empty " + kind + " name");
		}
		events.add(kind + ":" + name);
	}
}
