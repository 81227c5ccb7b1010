/*
 * Writes debug and verbose log lines, all under the one tag ycbx.
 */
package com.selrirex.ycbx.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "ycbx";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
