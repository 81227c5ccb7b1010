/*
 * Registers TXLiveModule and the manager for RNTXCloudVideoView with React Native. JavaScript thus
 * gets both the control methods and the view whose tag they take.
 */
package com.selrirex.ycbx.live;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class TXLivePackage implements ReactPackage {
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Each call builds a new module, and with it a new pusher and player.
        modules.add(new TXLiveModule(reactContext));
        return modules;
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        List<ViewManager> viewManagers = new ArrayList<>();
        // 理论上：原生控件有需要展示到 JS 的，这里就返回对应的控件管理器列表
        viewManagers.add(new RNTXCloudVideoViewManager());
        return viewManagers;
    }
}
