package com.facebook.react.uimanager;

/** Stand-in for React Native's UIBlock (README: stubs/). */
public interface UIBlock {
    void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
