package com.facebook.react.uimanager;

import android.content.Context;
import android.content.ContextWrapper;

/** Stand-in for React Native's ThemedReactContext (README: stubs/): the context views are made in. */
public class ThemedReactContext extends ContextWrapper {
    public ThemedReactContext(Context base) {
        super(base);
    }
}
