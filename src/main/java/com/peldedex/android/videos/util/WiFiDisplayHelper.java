/*
 * Builds an intent for opening wireless display settings. Two vendor-specific picker actions and
 * then the stock settings action are tried in turn, each only if its package is installed and some
 * activity resolves it. When all three fail, the general settings action is returned.
 */
package com.peldedex.android.videos.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class WiFiDisplayHelper {

    /*
     * Try to find the best WiFi display settings intent.
     * It is vendor dependent, so each vendor's intent is tried
     * before falling back to the general settings.
     */
    public static Intent getWiFiDisplaySettingsIntent(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        assert (pm != null);

        String samsung = "com.samsung.wfd.LAUNCH_WFD_PICKER_DLG";
        String htc = "com.htc.wifidisplay.CONFIGURE_MODE_NORMAL";
        String android = "android.settings.WIFI_DISPLAY_SETTINGS";
        String settings = "android.settings.SETTINGS";

        Intent intent;

        if (isPackageInstalled(ctx, "com.samsung.wfd")) {
            intent = new Intent(samsung);
            intent.putExtra("tag_write_if_success", false);
            // A null result means no activity handles the action, so the search moves on to the
            // next candidate.
            if (intent.resolveActivity(pm) != null) {
                return intent;
            }
        }

        if (isPackageInstalled(ctx, "com.htc.wifidisplay")) {
            intent = new Intent(htc);
            if (intent.resolveActivity(pm) != null) {
                return intent;
            }
        }

        if (isPackageInstalled(ctx, "com.android.settings")) {
            intent = new Intent(android);
            if (intent.resolveActivity(pm) != null) {
                return intent;
            }
        }

        // This last fallback is returned without a resolve check.
        return new Intent(settings);
    }

    private static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only whether this lookup throws matters; the returned info is discarded.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

}
