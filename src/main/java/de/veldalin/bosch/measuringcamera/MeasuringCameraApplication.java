/*
 * Application class that takes all its behaviour from WebtrendsApplication and adds nothing of its
 * own.
 */
package de.veldalin.bosch.measuringcamera;

import com.webtrends.mobile.android.WebtrendsApplication;

public class MeasuringCameraApplication extends WebtrendsApplication {
	
}
