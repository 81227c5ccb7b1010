package com.facebook.react.bridge;

import java.util.HashMap;

/** Stand-in for React Native's WritableNativeMap (README: stubs/): a plain map instead of a JNI one. */
public class WritableNativeMap extends HashMap<String, Object> {
}
