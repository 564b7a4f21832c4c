package com.drabedex.android.ibaby.common;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

public class AppUtils {

    public static void putInt(Context context, int value, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    public static void setDownState(Context context, String state) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("down_state", state).apply();
    }

    /**
     * The file name the URL ends with, less its extension: "http://h/v/abc.mp4" gives "abc".
     */
    public static String formatUrlName(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The storage folder chosen in the settings, or "" when none was chosen.
     */
    public static String getStoragePath(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("storage_path", "");
    }

    public static String getDefaultPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean checkPath(String path) {
        return new File(path).exists();
    }

    public static String resolvePath(String path, Context context) {
        return new File(path).getAbsolutePath();
    }

    /**
     * Tells the rest of the app that the song data load has ended.
     */
    public static void finishLoading(Context context) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("com.drabedex.android.ibaby:action_finish_loading"));
    }
}
