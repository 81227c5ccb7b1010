package com.facebook.react.uimanager;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for React Native's NativeViewHierarchyManager (README: stubs/): views by tag. */
public class NativeViewHierarchyManager {
    private final Map<Integer, View> views = new HashMap<>();

    void addView(int tag, View view) {
        views.put(tag, view);
    }

    public View resolveView(int tag) {
        View view = views.get(tag);
        if (view == null) {
            // This stub throws IllegalArgumentException, whereas React Native throws
            // IllegalViewOperationException with this message.
            throw new IllegalArgumentException("Trying to resolve view with tag " + tag + " which doesn't exist");
        }
        return view;
    }
}
