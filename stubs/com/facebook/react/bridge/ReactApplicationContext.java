package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for React Native's ReactApplicationContext (README: stubs/). The host registers the
 * native modules (the UI manager among them) and the JS side's modules, and tells the lifecycle
 * listeners when it is destroyed.
 */
public class ReactApplicationContext extends ContextWrapper {
    private final Map<Class<?>, Object> modules = new HashMap<>();
    private final List<LifecycleEventListener> listeners = new ArrayList<>();

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /** The host's part: a native module, or the JS side's implementation of a JS module. */
    public <T> void register(Class<T> type, T module) {
        modules.put(type, module);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> type) {
        return type.cast(modules.get(type));
    }

    public <T> T getJSModule(Class<T> type) {
        return type.cast(modules.get(type));
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        // Here the listener is only stored. React Native also calls onHostResume at once when the
        // host is already resumed, and this stub reports no resume or pause.
        listeners.add(listener);
    }

    /** The host's part: the host is destroyed. */
    public void onHostDestroy() {
        for (LifecycleEventListener listener : new ArrayList<>(listeners)) {
            listener.onHostDestroy();
        }
    }
}
