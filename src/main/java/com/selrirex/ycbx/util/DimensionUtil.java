/*
 * Returns the context's display metrics, whose widthPixels and heightPixels give the screen size.
 */
package com.selrirex.ycbx.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DimensionUtil {
    public static DisplayMetrics getScreenSize(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
