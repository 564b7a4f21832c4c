/*
 * Writes a message to the Android debug log under the fixed tag DebugLog.
 */
package com.drabedex.android.ibaby.internal.util;

import android.util.Log;

public class DebugLog {

    public static void log(String msg) {
        Log.d("DebugLog", msg);
    }
}
