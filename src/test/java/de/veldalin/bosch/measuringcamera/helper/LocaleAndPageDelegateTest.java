/*
 * Checks LocaleDelegate's conversion between locales and "language_country" ids, its fallback for
 * unsupported locales, its stored locale preference, and the page URL that PageDelegate builds.
 */
package de.veldalin.bosch.measuringcamera.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleAndPageDelegateTest {

	/**
	 * The expected exception covers the whole method, so the test passes only if both assertions
	 * hold and the last call, with an id that has no country, throws.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void localeIdsConvertBothWaysAndAnIdWithoutCountryIsRefused() {
		assertEquals(new Locale("de", "DE"), LocaleDelegate.createLocaleFromId("de_DE"));
		// A locale without a country still gets the underscore, which gives "en_".
		assertEquals("en_", LocaleDelegate.createIdFromLocale(new Locale("en")));
		LocaleDelegate.createLocaleFromId("de");
	}

	@Test
	public void unsupportedLocalesFallBackToBritishEnglishAndTheChoiceIsStored() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(new Locale("de", "DE"), LocaleDelegate.getAcceptedLocale(context, new Locale("de", "DE")));
		// fr_FR is not accepted and is replaced by en_GB, while de_DE is kept as it is.
		assertEquals(new Locale("en", "GB"), LocaleDelegate.getAcceptedLocale(context, new Locale("fr", "FR")));

		// A new application has no stored preference, so the getter returns null until something
		// is set.
		assertNull(LocaleDelegate.getPreferenceLocale(context));
		LocaleDelegate.setPreferenceLocale(context, new Locale("de", "DE"));
		assertEquals(new Locale("de", "DE"), LocaleDelegate.getPreferenceLocale(context));
		assertTrue(LocaleDelegate.isPreferenceLocale(context, new Locale("de", "DE")));
		assertFalse(LocaleDelegate.isPreferenceLocale(context, new Locale("en", "GB")));
	}

	@Test
	public void pageUrlNamesDevicePageAndLocale() {
		// The URL carries the device type, the page key and the locale id as the d, p and l query
		// parameters.
		assertEquals("http://m.toolsite.example/embedded.html?d=android&p=imprint&l=de_DE",
				PageDelegate.getUrl(new Locale("de", "DE"), PageDelegate.IMPRINT));
	}
}
