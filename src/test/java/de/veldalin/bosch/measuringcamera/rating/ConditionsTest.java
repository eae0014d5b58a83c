/*
 * Checks the two prompt conditions, RatingCondition and ToolboxDownloadCondition, against a
 * package manager whose installed packages and version names the test sets through Robolectric's
 * shadow. The rating prompt is counted up by addCount, switched off by deactivate, and brought
 * back by a change in the toolbox package's version. The toolbox offer is hidden by no() or by the
 * toolbox being installed, and comes back when this app's own version changes.
 */
package de.veldalin.bosch.measuringcamera.rating;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import de.veldalin.bosch.measuringcamera.toolboxdownload.ToolboxDownloadCondition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConditionsTest {
	/**
	 * Robolectric builds a fresh application for each test, so counts and flags stored by one test
	 * do not carry over to the next.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Installing a PackageInfo under an existing package name replaces it, which is how the tests
	 * change a version.
	 */
	private void setVersion(String packageName, String version) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = version;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	@Test
	public void ratingAsksFromTheFifthUseUntilRatedAndAgainAfterAVersionChange() {
		setVersion(ToolboxDownloadCondition.TOOLBOX_PACKAGE, "1.0");
		// Four uses do not match; the fifth addCount below is the first that does.
		for (int i = 0; i < 4; i++) {
			RatingCondition.addCount(context);
			assertFalse(RatingCondition.matches(context));
		}
		RatingCondition.addCount(context);
		assertTrue(RatingCondition.matches(context));
		RatingCondition.deactivate(context);
		assertFalse(RatingCondition.matches(context));

		setVersion(ToolboxDownloadCondition.TOOLBOX_PACKAGE, "2.0");
		// The new toolbox version brings back the prompt that deactivate switched off. The second
		// matches call shows that asking does not clear it again.
		assertTrue(RatingCondition.matches(context));
		assertTrue(RatingCondition.matches(context));
	}

	@Test
	public void toolboxOfferStaysAwayAfterLaterOrOnceInstalledUntilTheAppChanges() {
		assertTrue(ToolboxDownloadCondition.matches(context));
		// no() hides the offer while this app's version stays the same.
		ToolboxDownloadCondition.no(context);
		assertFalse(ToolboxDownloadCondition.matches(context));

		// Changing this app's own versionName brings the offer back.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2.0";
		assertTrue(ToolboxDownloadCondition.matches(context));

		// Once the toolbox package is installed, the offer no longer matches.
		setVersion(ToolboxDownloadCondition.TOOLBOX_PACKAGE, "1.0");
		assertFalse(ToolboxDownloadCondition.matches(context));
	}
}
