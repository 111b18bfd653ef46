/*
 * Answers whether the main weather app is installed; both the main app channel and time mode
 * follow that answer. Also opens a URL in whatever app handles it.
 */
package com.brinedor.weather.widget.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public final class ConfigUtils {
    private static final String TAG = "ConfigUtils";

    // 天气主app
    public static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";

    private ConfigUtils() {
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Throws NameNotFoundException when the package is absent, and that is turned into
            // false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isWeatherAppAvailable(Context context) {
        return isPackageInstalled(context, MAIN_APP_PACKAGE);
    }

    /**
     * The main app channel is on while the main weather app is installed.
     */
    public static boolean isMainAppChannelEnabled(Context context) {
        return isWeatherAppAvailable(context);
    }

    /**
     * Time mode, the periodic refresh, is on while the main weather app is installed.
     */
    public static boolean isTimeModeEnabled(Context context) {
        return isWeatherAppAvailable(context);
    }

    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed because the context may not be an activity, and starting an activity from a
            // non-activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "openUrl: no activity for " + url);
        }
    }
}
