/*
 * Holds one process-wide list of activities that register and unregister themselves, and finishes
 * all of them on request.
 */
package com.selrirex.ycbx.util.activitymanager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Keeps the open activities, so that all of them can be closed at once. */
public class SunawActivityManager {
    private static final SunawActivityManager instance = new SunawActivityManager();
    private final List<Activity> activities = new ArrayList<>();

    public static SunawActivityManager getAppActivityManager() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes a copy so the list may change while activities finish, then clears it so none is
     * finished twice.
     */
    public void finishAllActivity() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
