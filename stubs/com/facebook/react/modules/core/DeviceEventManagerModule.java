package com.facebook.react.modules.core;

/** Stand-in for React Native's DeviceEventManagerModule (README: stubs/). */
public class DeviceEventManagerModule {
    /** The JS side's event emitter; the host registers its implementation. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
