package com.facebook.react.bridge;

/** Stand-in for React Native's LifecycleEventListener (README: stubs/). */
public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
