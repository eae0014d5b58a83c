package com.webtrends.mobile.analytics;

import android.content.Context;

/**
 * Stand-in for the Webtrends SDK's configurator: it hands the context to the data collector and
 * reads no configuration.
 */
public class WebtrendsConfigurator {
	public static void ConfigureDC(Context context) {
		WebtrendsDataCollector.getInstance().context = context.getApplicationContext();
	}
}
