/*
 * Builds a User-Agent string from an app name, the installed package's version name and the
 * Android release.
 */
package com.raltania.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

final public class HTTPUtil {

    private static final String UNKNOWN_VERSION = "?";

    public static String getUserAgent(final Context context, final String appName) {

        // Stays "?" if the package lookup throws.
        String version = UNKNOWN_VERSION;
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            // Will not happen, our own package will be found
        }

        final String kOSIdentifier = "Linux";
        final String kOSVersion = "Android " + Build.VERSION.RELEASE;
        // For example, appName "Shop", version "1.2" and release "13" give "Shop/1.2
        // (Linux;Android 13)".
        return appName + "/" + version + " (" + kOSIdentifier + ";" + kOSVersion + ")";
    }

}
