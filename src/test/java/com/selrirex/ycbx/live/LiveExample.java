/*
 * Drives TXLiveModule the way a React Native app would: startHost builds the package's view
 * managers and module on a context that also holds the JS event emitter and the video view, then
 * the test pushes, tunes the camera, plays, feeds play events and destroys the host. Idling the
 * main looper after startPush, startPlay and the host destroy runs the work they queue there,
 * which is when promises settle and stops take effect.
 */
package com.selrirex.ycbx.live;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.UIManagerModule;
import com.tencent.rtmp.TXLivePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Start of the live video part: does the React Native host's part with the stand-ins in stubs/,
 * calls the module as JS would and prints what JS receives. Run: mvn -q test -Dtest=LiveExample
 */
@RunWith(RobolectricTestRunner.class)
public class LiveExample {
    /**
     * Tag of the one video view that startHost creates; push and play calls name it, and an
     * unknown tag such as 99 is rejected.
     */
    static final int VIDEO_TAG = 7;

    /** The host's part: TXLivePackage's module and view managers, the JS side, a video view for VIDEO_TAG. */
    static TXLiveModule startHost(ReactApplicationContext context, RCTDeviceEventEmitter js) {
        TXLivePackage livePackage = new TXLivePackage();
        UIManagerModule uiManager = new UIManagerModule(context, livePackage.createViewManagers(context));
        context.register(UIManagerModule.class, uiManager);
        context.register(RCTDeviceEventEmitter.class, js);
        uiManager.createView(VIDEO_TAG, "RNTXCloudVideoView");
        // The module is expected first in the package's module list.
        return (TXLiveModule) livePackage.createNativeModules(context).get(0);
    }

    /** The JS promise: keeps and prints how it was settled. */
    static class PrintedPromise implements Promise {
        final String name;
        /**
         * Null until the promise is settled; holds the last outcome for tests to compare.
         */
        String result;

        PrintedPromise(String name) {
            this.name = name;
        }

        @Override
        public void resolve(Object value) {
            result = "resolved " + value;
            System.out.println(name + " " + result);
        }

        @Override
        public void reject(String code, String message) {
            result = "rejected " + code + " " + message;
            System.out.println(name + " " + result);
        }
    }

    static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    @Test
    public void live() {
        // Log output, which TXLiveModuleTest reads per tag, goes to standard out as well.
        ShadowLog.stream = System.out; // what the stand-in SDK would drive
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        TXLiveModule module = startHost(context, (name, data) -> System.out.println("JS event " + name + " " + data));
        String playUrl = "rtmp://127.0.0.1/live/example";

        module.startPush("rtmp://127.0.0.1/push/example", VIDEO_TAG, new PrintedPromise("startPush"));
        shadowOf(Looper.getMainLooper()).idle();
        module.setVideoQuality(2, true, false);
        module.setBeautyFilter(1, 5, 3, 2);
        module.switchCamera();
        module.turnOnFlashLight(true);
        // getZoom after setZoom 3 resolves 5, the maximum, not the zoom just set.
        module.setZoom(3);
        module.getZoom(new PrintedPromise("getZoom"));
        module.setExposureCompensation(1);
        module.setTouchFocus(false);
        module.startPlay(playUrl, 0, VIDEO_TAG, new PrintedPromise("startPlay"));
        shadowOf(Looper.getMainLooper()).idle();

        // Codes 2004, 2005 and 2006 reach JS as playBegin, playProgress and playEnd.
        TXLivePlayer.reportEvent(playUrl, 2004, bundle("EVT_MSG", "play begin"));
        TXLivePlayer.reportEvent(playUrl, 2005, bundle("EVT_PLAY_PROGRESS", "12"));
        TXLivePlayer.reportEvent(playUrl, 2006, bundle("EVT_MSG", "play end"));
        // The position is logged in whole seconds: 12.9 becomes seek 12.
        module.seek(12.9f);
        context.onHostDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
