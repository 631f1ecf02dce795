/*
 * Static helpers that read and write the app's default SharedPreferences, with shared key
 * constants for callers. init must be called first, because every accessor reaches the preferences
 * through the context it stores. The save methods use commit, which writes synchronously and
 * returns whether the write succeeded.
 */
package com.tallenex.tarikkhooneh.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharePrefUtility {

    public static final String CITIES_LIST = "cities_list";
    public static final String FIRST_TIME_RUN = "first-time-run";
    public static final String PROFILE = "profile";
    public static final String TOKEN_LIST = "token_list";
    public static final String PRODUCT_LIST = "product_list";
    /**
     * Assigned only by init, and read by getPreference on every call.
     */
    public static Context context;

    public static void init(Context context) {

        SharePrefUtility.context = context;
    }

    public static  final SharedPreferences getPreference() {

        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public  static boolean SaveConfig(String key, String stringText) {

        return getPreference().edit().putString(key, stringText).commit();
    }

    public static String getConfig(String key, String defaultText) {

        return getPreference().getString(key, defaultText);
    }

    public static boolean SaveConfigInt(String key, int intText) {

        return getPreference().edit().putInt(key, intText).commit();
    }

    /**
     * Reads the value as an int, as SaveConfigInt stores it, but returns it widened to long.
     */
    public static long getConfigInt(String key, int defaultInt) {

        return getPreference().getInt(key, defaultInt);
    }

    /**
     * The boxed Long is unboxed for putLong, so passing null throws NullPointerException; the
     * default given to getConfigLong is unboxed the same way.
     */
    public  static boolean SaveConfigLong(String key, Long longText) {

        return getPreference().edit().putLong(key, longText).commit();
    }

    public static long getConfigLong(String key, Long defaultLong) {

        return getPreference().getLong(key, defaultLong);
    }


    public static boolean getConfigBoolean(String key, boolean BolText) {

        return getPreference().getBoolean(key, BolText);
    }

    public static boolean saveBoolean(String key, boolean BolText) {

        return getPreference().edit().putBoolean(key, BolText).commit();
    }

    /**
     * Makes the same write as SaveConfigLong but drops the commit result.
     */
    public static void putConfigLong(String key, Long longText) {
         getPreference().edit().putLong(key, longText).commit();
    }

    public static void clearPref(String key) {

        // Only key is reset, to an empty string; the other preferences stay.
        getPreference().edit().putString(key, "").commit();
    }
}
