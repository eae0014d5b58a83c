/*
 * Decides from private "rating" preferences whether to show a rating prompt, using a use count and
 * a flag for whether the user has answered. addCount raises the count. deactivate marks the prompt
 * answered, which RatingDialog's positive and negative buttons do. matches combines both with a
 * check for a changed app version.
 */
package de.veldalin.bosch.measuringcamera.rating;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class RatingCondition {
    private static final String SHARED_PREFERENCES_NAME = "rating";
    private static final String TOKEN_APP_VERSION = "app.version";
    private static final String TOKEN_APP_USED = "user.app_used";
    private static final String TOKEN_RATED = "user.rated";
    private static final int RATING_TIMES = 5;

    /**
     * True when the prompt is unanswered and the app was used at least RATING_TIMES times, or
     * whenever the version changed. E.g. 4 uses and unanswered give false, and one more addCount
     * gives true. A version change clears the flag and sets the count to RATING_TIMES, so later
     * calls keep matching until deactivate.
     */
    public static boolean matches(Context context) {
        boolean result = true;

        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        int appUsed = 0;
        String version = null;
        String currentVersion = null;
        try {
            // The version is read from the package "de.veldalin.bosch.toolbox2". If it is not
            // found, currentVersion stays null and no version change is detected.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    "de.veldalin.bosch.toolbox2", 0);
            currentVersion = packageInfo.versionName;
            // With nothing stored yet, the default equals the current version, so the first run
            // never counts as a version change.
            version = sp.getString(TOKEN_APP_VERSION, currentVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        appUsed = sp.getInt(TOKEN_APP_USED, 0);
        boolean rated = sp.getBoolean(TOKEN_RATED, false);
        boolean versionChanged = (null != currentVersion && !currentVersion.equals(version));

        SharedPreferences.Editor editor = sp.edit();
        // The current version is stored on every call, so each version change is reported by one
        // call only.
        editor.putString(TOKEN_APP_VERSION, currentVersion);
        if (versionChanged) {
            editor.putBoolean(TOKEN_RATED, false);
            editor.putInt(TOKEN_APP_USED, RATING_TIMES);
        }
        editor.commit();

        result &= !rated && appUsed >= RATING_TIMES;
        result |= versionChanged;

        return result;
    }

    public static void addCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        int appUsed = sp.getInt(TOKEN_APP_USED, 0);
        appUsed++;
        editor.putInt(TOKEN_APP_USED, appUsed);
        editor.commit();
    }

    public static void deactivate(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(TOKEN_RATED, true);
        editor.commit();
    }
}
