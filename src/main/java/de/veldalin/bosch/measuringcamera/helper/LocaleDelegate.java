/*
 * Converts between Locale objects and "language_country" ids, keeps the user's chosen locale in
 * the default shared preferences, and reads or applies the locale of a Context's resource
 * configuration. getAcceptedLocale matches the id form against the settings_languages_values
 * array. setPreferenceLocale stores that id next to separate language and country keys, and
 * getPreferenceLocale and isPreferenceLocale read only those two keys back.
 */
package de.veldalin.bosch.measuringcamera.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import de.veldalin.bosch.measuringcamera.R;

import java.util.Locale;

public class LocaleDelegate {
    private final static String PREFERENCES_KEY_LOCALE = "locale";
    /**
     * Read back by getPreferenceLocale and isPreferenceLocale.
     */
    private final static String PREFERENCES_KEY_LANGUAGE = "language";
    private final static String PREFERENCES_KEY_COUNTRY = "country";

    public LocaleDelegate() {
        super();
    }

    /**
     * Splits at the first underscore: "de_DE" gives language de and country DE, and "zh_Hant_TW"
     * gives zh and Hant_TW. An id with no underscore throws IllegalArgumentException, and a null
     * id throws NullPointerException.
     */
    public static Locale createLocaleFromId(String localeId) {
        int dividerIndex = localeId.indexOf("_");
        if (dividerIndex == -1) {
            throw new IllegalArgumentException("locale id has a wrong format : " + localeId);
        }
        String language = localeId.substring(0, dividerIndex);
        String country = localeId.substring(dividerIndex + 1, localeId.length());
        return new Locale(language, country);
    }

    /**
     * Reverses createLocaleFromId for two-part ids: Locale("en","GB") gives "en_GB". A locale
     * without a country gives "en_", which createLocaleFromId turns back into an empty country.
     */
    public static String createIdFromLocale(Locale locale) {
        StringBuffer resultBuffer = new StringBuffer();

        resultBuffer.append(locale.getLanguage());
        resultBuffer.append('_');
        resultBuffer.append(locale.getCountry());

        return resultBuffer.toString();
    }

    /**
     * Returns Locale which can be displayed for the actual Locale. If the actual locale
     * can not be displayed the English locale will be returned.
     * @param context Context of the application.
     * @param locale The locale to compare.
     * @return Returns the actual Locale or the English Locale.
     */
    public static Locale getAcceptedLocale(Context context, Locale locale) {
        String[] acceptedLocaleIds = context.getResources().getStringArray(
                R.array.settings_languages_values);

        String localeId = createIdFromLocale(locale);
        // Compares whole ids as exact strings, so a locale with no country or with a variant-only
        // difference still matches on language_country only.
        for (String acceptedLocaleId : acceptedLocaleIds) {
            if (localeId.equals(acceptedLocaleId)) {
                return locale;
            }
        }
        // Any unlisted locale falls back to en_GB, and that fallback is not itself checked against
        // the array.
        locale = new Locale("en", "GB");
        return locale;
    }

    public static void setPreferenceLocale(Context context, Locale locale) {
        SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        preferencesEditor.putString(PREFERENCES_KEY_LOCALE, LocaleDelegate.createIdFromLocale(locale));
        preferencesEditor.putString(PREFERENCES_KEY_LANGUAGE, locale.getLanguage());
        preferencesEditor.putString(PREFERENCES_KEY_COUNTRY, locale.getCountry());
        // commit writes synchronously, and all three keys go in one edit, so readers never see
        // half of a change.
        preferencesEditor.commit();
    }

    public static Locale getPreferenceLocale(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String preferencesLanguage = preferences.getString(PREFERENCES_KEY_LANGUAGE, null);
        String preferencesCountry = preferences.getString(PREFERENCES_KEY_COUNTRY, null);
        // Both keys must be present; otherwise null means no choice is stored, and callers must
        // handle it.
        if (null != preferencesLanguage && null != preferencesCountry) {
            return new Locale(preferencesLanguage, preferencesCountry);
        }
        else {
            return null;
        }
    }

    public static boolean isPreferenceLocale(Context context, Locale locale) {
        boolean result = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing keys fall back to the device default locale, so before any choice is stored this
        // returns true for that locale.
        String preferencesLanguage = preferences.getString(PREFERENCES_KEY_LANGUAGE, Locale.getDefault().getLanguage());
        String preferenceCountry = preferences.getString(PREFERENCES_KEY_COUNTRY, Locale.getDefault().getCountry());
        if (locale.getLanguage().equals(preferencesLanguage) && locale.getCountry().equals(preferenceCountry)) {
            result = true;
        }
        return result;
    }

    public static boolean configurationLocaleChanged(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Locale.equals also compares the variant, so true means the resources currently use any
        // different locale.
        return !locale.equals(configuration.locale);
    }

    public static void updateConfiguration(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Skips the update when the locale already matches; otherwise it changes a copy of the
        // configuration and applies it with the current display metrics.
        if (!locale.equals(configuration.locale)) {
            Configuration newConfiguration = new Configuration(configuration);
            newConfiguration.locale = locale;
            resources.updateConfiguration(newConfiguration, resources.getDisplayMetrics());
        }        
    }

    public static Locale getConfigurationLocale(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();        
        return configuration.locale;        
    }
}
