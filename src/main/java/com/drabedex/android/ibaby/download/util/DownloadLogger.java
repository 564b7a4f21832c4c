/*
 * Sends a message to the Android log at debug level under the caller's tag.
 */
package com.drabedex.android.ibaby.download.util;

import android.util.Log;

public class DownloadLogger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
