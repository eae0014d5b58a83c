package com.webtrends.mobile.android;

import android.app.Application;

/**
 * Stand-in for the Webtrends SDK's application base class, which no package registry serves.
 * It adds nothing to Application.
 */
public class WebtrendsApplication extends Application {
}
