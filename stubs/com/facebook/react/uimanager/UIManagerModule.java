package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** Stand-in for React Native's UIManagerModule (README: stubs/). */
public class UIManagerModule implements NativeModule {
    private final ReactApplicationContext reactContext;
    private final List<ViewManager> viewManagers;
    private final NativeViewHierarchyManager hierarchy = new NativeViewHierarchyManager();

    public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
        this.reactContext = reactContext;
        this.viewManagers = viewManagers;
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    /** The host's part when JS renders a component: its view manager creates the view for the tag. */
    public void createView(int tag, String className) {
        for (ViewManager viewManager : viewManagers) {
            if (viewManager.getName().equals(className)) {
                hierarchy.addView(tag, viewManager.createView(new ThemedReactContext(reactContext)));
                return;
            }
        }
        throw new IllegalArgumentException("No view manager named " + className);
    }

    /** Runs the block on the main looper with the view hierarchy. */
    public void addUIBlock(final UIBlock block) {
        // The block is posted at once here, whereas React Native queues it behind pending view
        // operations and runs it when that batch is dispatched.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                block.execute(hierarchy);
            }
        });
    }
}
