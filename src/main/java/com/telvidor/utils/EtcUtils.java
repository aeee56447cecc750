/*
 * Reads and writes single values in the app's default SharedPreferences for callers that hold only
 * a key and a Context. Each call fetches the preferences anew and nothing is cached here.
 */
package com.telvidor.utils;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Values kept in the default SharedPreferences (e.g. the lock hashes pref_key_*_sha1).
 */
public class EtcUtils {

    private EtcUtils() {

    }

    public static boolean getBoolean(String key, boolean defValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void putString(String key, String value, Context context) {
        // commit writes synchronously, so the value is stored before the method returns and a read
        // right after sees it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static void remove(String key, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
    }
}
