/*
 * Reads and writes single boolean, int and string settings in the private SharedPreferences file
 * "settings", fetched from the given context on every call.
 */
package com.zentenia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's settings, all kept in one SharedPreferences file.
 */
public class SettingsHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        // commit writes to storage before returning, so a later read, even from a new process,
        // sees the value.
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String key, int def) {
        // A key stored earlier with another type makes SharedPreferences throw ClassCastException.
        return prefs(context).getInt(key, def);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }
}
