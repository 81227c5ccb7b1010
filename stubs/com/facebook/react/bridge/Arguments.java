package com.facebook.react.bridge;

import android.os.Bundle;

/** Stand-in for React Native's Arguments (README: stubs/). */
public class Arguments {
    /** Copies the bundle's entries; a null bundle gives an empty map. */
    public static WritableNativeMap makeNativeMap(Bundle bundle) {
        WritableNativeMap map = new WritableNativeMap();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Values go in as they are here, unlike React Native, which converts each one.
                map.put(key, bundle.get(key));
            }
        }
        return map;
    }
}
