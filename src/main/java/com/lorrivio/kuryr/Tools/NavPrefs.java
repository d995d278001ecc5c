/*
 * Stores which of three navigation apps the user prefers in the default shared preferences. Values
 * are checked on both read and write, so callers get one of the NAV_ constants. The class also
 * holds each app's package name and can test whether a package is installed.
 */
package com.lorrivio.kuryr.Tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.lorrivio.kuryr.Configuration.Config;

public class NavPrefs {
    public static final String NAV_GOOGLE = "google";
    public static final String NAV_MAPY = "mapy";
    public static final String NAV_WAZE = "waze";
    public static final String PKG_GOOGLE = "com.google.android.apps.maps";
    public static final String PKG_MAPY = "cz.seznam.mapy";
    public static final String PKG_WAZE = "com.waze";
    public static final String DEFAULT_NAV = NAV_GOOGLE;

    static public String getNavigator(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(Config.NAVIGATOR_PREF, DEFAULT_NAV);
        // An unknown or stale stored string falls back to DEFAULT_NAV.
        return isValid(value) ? value : DEFAULT_NAV;
    }

    static public void setNavigator(Context context, String value) {
        // Invalid input, including null, is saved as the default rather than rejected, and apply()
        // writes asynchronously.
        if (!isValid(value)) value = DEFAULT_NAV;
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString(Config.NAVIGATOR_PREF, value)
            .apply();
    }

    static public boolean isInstalled(Context context, String packageName) {
        try {
            // A package that is not installed throws NameNotFoundException, which gives the false
            // result.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static private boolean isValid(String value) {
        return NAV_GOOGLE.equals(value) || NAV_MAPY.equals(value) || NAV_WAZE.equals(value);
    }
}
