/*
 * Base for the app's activities: each one makes sure Fresco is ready and stays in the shared
 * activity list from onCreate until onDestroy.
 */
package com.selrirex.ycbx.base;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.selrirex.ycbx.util.activitymanager.SunawActivityManager;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts hold SimpleDraweeViews, which need Fresco before they inflate.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(getApplicationContext());
        }
        // Registered here and dropped in onDestroy, so finishAllActivity does not reach activities
        // already destroyed.
        SunawActivityManager.getAppActivityManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        SunawActivityManager.getAppActivityManager().removeActivity(this);
        super.onDestroy();
    }
}
