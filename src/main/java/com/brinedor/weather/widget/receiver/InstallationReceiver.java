/*
 * Reacts to package install and removal broadcasts for the main weather app package and relays
 * each one to the widget as a custom broadcast through WidgetProvider.sendBroadcastAction. An
 * install is handled only the first time, which is recorded in a boolean preference. That first
 * install logs an event and makes the widget switch to its settings button. When ConfigUtils
 * reports the main-app channel enabled, it also launches the main app and starts the periodic
 * refresh. Removals that are part of an update are ignored.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.ConfigUtils;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.PrefsHelper;

public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Package broadcasts name the package in a "package:" URI, so without data there is no
        // package name to match.
        if (intent == null || intent.getData() == null)
            return;

        String action = intent.getAction();
        String pkgName = intent.getData().getSchemeSpecificPart();
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                // The preference is never cleared here, so once it is true this branch stays
                // closed: reinstalling after a removal neither logs nor relays INSTALLED_MAINAPP
                // again.
                if ("com.brinedor.temperature.weather".equals(pkgName)
                        && !PrefsHelper.getBoolean(context, "first_installed", false)) {

                    // 记录是否是第一次安装天气主App
                    PrefsHelper.putBoolean(context, "first_installed", true);

                    EventLogger.logEvent("激活天气主app");

                    // WidgetProvider turns this into the settings icon on the corner button and a
                    // fresh tap binding on the widget body.
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.weatherclockwidgetbook.INSTALLED_MAINAPP");

                    if (ConfigUtils.isMainAppChannelEnabled(context)) {

                        final PackageManager pm = context.getPackageManager();
                        // getLaunchIntentForPackage returns null when the package has no launch
                        // activity; addFlags then throws, the empty catch swallows it, and the
                        // refresh below is still scheduled.
                        try {
                            Intent launchInfo = pm.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            launchInfo.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(launchInfo);
                        } catch (Exception ignored) {
                        }

                        // 如果开启了天气主app通道
                        PeriodicRefreshReceiver.scheduleRefresh(context);
                    }
                }

                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                // Removal has no once-only flag, so every uninstall of the main app is logged and
                // relayed; the removal that comes before an update's add is not an uninstall.
                if ("com.brinedor.temperature.weather".equals(pkgName)
                        && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {

                    EventLogger.logEvent("移除主天气app");

                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.weatherclockwidgetbook.REMOVE_MAINAPP");
                }
                break;
        }
    }
}
