/*
 * Shows a piece of text as a short toast from any context in one call.
 */
package com.selrirex.ycbx.baseview.toast;

import android.content.Context;
import android.widget.Toast;

public class MyToast {
    public static void showText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
