/*
 * Keeps one store bound to the application context and writes string settings into the private
 * "preference_store" file.
 */
package com.drabedex.android.ibaby.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's named settings store, one per process (per application context).
 */
public class PreferenceStore {

    private static PreferenceStore instance;

    private final Context context;
    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("preference_store", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        // The store keeps only the application context; a call from a different application
        // context replaces the instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PreferenceStore(context.getApplicationContext());
        }
        return instance;
    }

    public void put(String key, String value) {
        // apply updates memory at once and writes to disk in the background.
        preferences.edit().putString(key, value).apply();
    }
}
