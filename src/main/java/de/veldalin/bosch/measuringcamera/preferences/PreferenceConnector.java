/*
 * Reads and writes single boolean and string values in one private preferences file named by
 * PREF_NAME. Each call fetches the file anew through the given context.
 */
package de.veldalin.bosch.measuringcamera.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own flags and values, kept in one private preferences file.
 */
public class PreferenceConnector {
	public static final String PREF_NAME = "measuring_camera";

	public static void writeBoolean(Context context, String key, boolean value) {
		// commit writes the change before returning, so a read right after it sees the new value.
		getEditor(context).putBoolean(key, value).commit();
	}

	public static boolean readBoolean(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static void writeString(Context context, String key, String value) {
		getEditor(context).putString(key, value).commit();
	}

	public static String readString(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	/**
	 * Callers that use this editor directly must commit or apply their changes themselves.
	 */
	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
