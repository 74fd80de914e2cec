/*
 * String storage in the default SharedPreferences. "NULL" is both the value returned for a missing
 * key and the value written to clear one, so callers test for "NULL" instead of null. logout
 * writes "NULL" to every fixed key below and to every stored key that starts with the id-card
 * prefix.
 */
package com.alrevel.absolute;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Utils {

    public static final String PREFS_LOGIN_USERNAME_KEY = "__USERNAME__";
    public static final String PREFS_LOGIN_PASSWORD_KEY = "__PASSWORD__";
    public static final String PREFS_POLNUM_KEY = "__POLNUM__";
    public static final String PREFS_POLICIES_AND_BILLS_KEY = "__POLICIES__";

    public static final String PREFS_IDCARDS_KEY = "__IDCARDS__";
    public static final String PREFS_VEHDATA_KEY = "__VEHDATA__";
    public static final String PREFS_DRIVERSVEHICLES_KEY = "__DRIVERSVEHICLES__";
    public static final String PREFS_DEDCOV_KEY = "__DEDCOV__";

    public static void saveToPrefs(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        // commit writes synchronously and blocks until the value is stored.
        editor.commit();
    }

    public static String getFromPrefs(Context context, String key) {
        // A missing key returns "NULL".
        return (PreferenceManager.getDefaultSharedPreferences(context).getString(key, "NULL"));
    }

    public static void logout(Context context) {
        saveToPrefs(context, Utils.PREFS_LOGIN_USERNAME_KEY, "NULL");
        saveToPrefs(context, Utils.PREFS_LOGIN_PASSWORD_KEY, "NULL");
        saveToPrefs(context, Utils.PREFS_POLNUM_KEY, "NULL");
        saveToPrefs(context, Utils.PREFS_POLICIES_AND_BILLS_KEY, "NULL");
        saveToPrefs(context, Utils.PREFS_IDCARDS_KEY, "NULL");
        saveToPrefs(context, Utils.PREFS_DEDCOV_KEY, "NULL");
        saveToPrefs(context, Utils.PREFS_DRIVERSVEHICLES_KEY, "NULL");
        saveToPrefs(context, Utils.PREFS_VEHDATA_KEY, "NULL");
        // Stored keys such as "__IDCARDS__" followed by a suffix are reset as well. The bare
        // prefix key matches too and is simply written again.
        for (String key : PreferenceManager.getDefaultSharedPreferences(context).getAll().keySet()) {
            if (key.startsWith(Utils.PREFS_IDCARDS_KEY)) saveToPrefs(context, key, "NULL");
        }
    }
}
