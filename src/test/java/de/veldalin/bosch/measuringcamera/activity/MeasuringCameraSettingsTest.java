/*
 * Drives the settings screen under Robolectric and checks what its preference listeners store,
 * launch or finish. The screen is opened from the main screen's preferences button. Values are fed
 * straight into each preference's change or click listener. The single test keeps a fixed order:
 * switches first, then the imprint link, then the language change. The restart is checked last by
 * building a new main screen.
 */
package de.veldalin.bosch.measuringcamera.activity;

import static de.veldalin.bosch.measuringcamera.AppTestSupport.idle;
import static de.veldalin.bosch.measuringcamera.AppTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.Preference;
import android.widget.TextView;

import de.veldalin.bosch.measuringcamera.R;
import de.veldalin.bosch.measuringcamera.activity.impl.MeasuringCamera;
import de.veldalin.bosch.measuringcamera.activity.impl.MeasuringCameraSettings;
import de.veldalin.bosch.measuringcamera.helper.LocaleDelegate;
import de.veldalin.bosch.measuringcamera.preferences.PreferenceConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MeasuringCameraSettingsTest {

	/**
	 * Calls the preference's change listener directly instead of tapping, so the value reaches the
	 * listener without any view. The listener must accept the change by returning true. The
	 * preference is found through the key string behind the resource id.
	 */
	private static void change(MeasuringCameraSettings settings, int key, Object value) {
		Preference preference = settings.findPreference(settings.getString(key));
		assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
	}

	@Test
	public void switchesAreCopiedLanguageRestartsAndImprintOpens() {
		MeasuringCamera main = Robolectric.buildActivity(MeasuringCamera.class).setup().get();
		main.findViewById(R.id.camera_measure_preferences).performClick();
		// Built from the intent the main screen just launched, so the settings screen starts with
		// the same extras it gets in the app.
		MeasuringCameraSettings settings = Robolectric.buildActivity(MeasuringCameraSettings.class,
				nextStarted(main, MeasuringCameraSettings.class)).setup().get();

		change(settings, R.string.key_notepad_tips, true);
		change(settings, R.string.key_save_photos_local_gallery, false);
		change(settings, R.string.key_app_start_info, false);
		// The stored keys differ from the preference resource keys. These reads prove the
		// listeners copy each switch into the connector's own key, not only into the preference
		// itself.
		assertTrue(PreferenceConnector.readBoolean(settings, "NOTEPAD_TIPS", false));
		assertFalse(PreferenceConnector.readBoolean(settings, "GALLERY_STORE", true));
		assertFalse(PreferenceConnector.readBoolean(settings, "INFO", true));

		Preference terms = settings.findPreference("terms");
		terms.getOnPreferenceClickListener().onPreferenceClick(terms);
		// The click listener only starts a view intent; its data string is compared whole,
		// including the trailing language parameter.
		assertEquals("http://m.toolsite.example/embedded.html?d=android&p=imprint&l=en_GB",
				nextStarted(settings, Intent.ACTION_VIEW).getDataString());

		Preference language = settings.findPreference("locale");
		assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "de_DE"));
		// Accepting a new language finishes the screen and relaunches it with its own intent, and
		// the chosen locale is saved where the locale helper reads it.
		assertTrue(settings.isFinishing());
		assertEquals(settings.getIntent(), nextStarted(settings, MeasuringCameraSettings.class));
		assertEquals(new Locale("de", "DE"), LocaleDelegate.getPreferenceLocale(settings));

		// A new main screen is built to see the saved language take effect; idle lets posted work
		// run before the title is read. On this second start, no fragment tagged tFragment may
		// exist.
		MeasuringCamera restarted = Robolectric.buildActivity(MeasuringCamera.class).setup().get();
		idle();
		assertEquals("Messkamera", ((TextView) restarted.getSupportActionBar().getCustomView()).getText().toString());
		assertEquals(null, restarted.getSupportFragmentManager().findFragmentByTag("tFragment"));
	}
}
