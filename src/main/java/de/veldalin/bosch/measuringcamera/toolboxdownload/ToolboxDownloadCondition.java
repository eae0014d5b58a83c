/*
 * Decides whether to prompt for installing the package named by TOOLBOX_PACKAGE, keeping a "later"
 * choice in private preferences. matches is true when that package is absent, unless "later" was
 * chosen and this app's version name is unchanged since the previous check. no records "later",
 * and a detected version change clears it again.
 */
package de.veldalin.bosch.measuringcamera.toolboxdownload;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ToolboxDownloadCondition {
    public static final String TOOLBOX_PACKAGE = "de.veldalin.bosch.toolbox2";

    private static final String SHARED_PREFERENCES_NAME = "toolbox_download";

    private static final String TOKEN_LATER_PRESSED = "token.later_pressed";
    private static final String TOKEN_APP_VERSION = "app.version";

    public static boolean matches(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        PackageInfo pInfo = null;
        String version = null;
        String currentVersion = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo("de.veldalin.bosch.measuringcamera", 0);
            currentVersion = pInfo.versionName;
            // Defaulting to the current version makes the first run count as not updated.
            version = preferences.getString(TOKEN_APP_VERSION, currentVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        boolean isToolboxInstalled = appInstalledOrNot(context, TOOLBOX_PACKAGE);

        boolean isLater = preferences.getBoolean(TOKEN_LATER_PRESSED, false);
        // If this app's own lookup fails, currentVersion stays null, so no update is seen. The
        // putString with null below then removes the stored version.
        boolean appUpdated = currentVersion != null && !currentVersion.equals(version);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TOKEN_APP_VERSION, currentVersion);
        if (appUpdated) {
            editor.putBoolean(TOKEN_LATER_PRESSED, false);
        }
        // commit writes synchronously, so the stored version and any reset flag are saved before
        // the result is returned.
        editor.commit();

        // Example: with the package absent, "later" pressed and the same version, the result is
        // false. With the package absent and "later" pressed, a version change gives true. An
        // installed package always gives false.
        return !isToolboxInstalled && !(!appUpdated && isLater);
    }

    public static void no(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(TOKEN_LATER_PRESSED, true);
        editor.commit();
    }

    private static boolean appInstalledOrNot(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            // Only whether the lookup succeeds matters; the returned info is not used.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
