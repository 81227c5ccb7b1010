package com.facebook.react.bridge;

/** Stand-in for React Native's NativeModule (README: stubs/). */
public interface NativeModule {
    String getName();
}
