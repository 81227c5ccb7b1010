/*
 * Checks the live package end to end on a Robolectric context: the names it hands the host, the
 * video view's own layout pass, and TXLiveModule's push, play, event and teardown paths. Each test
 * starts from setUp's fresh context, calls the module, idles the main looper so queued work runs,
 * then compares promise results, the log lines written under the TXLivePusher, TXLivePlayer and
 * TXCloudVideoView tags, and the events collected in js.
 */
package com.selrirex.ycbx.live;

import static com.selrirex.ycbx.live.LiveExample.VIDEO_TAG;
import static com.selrirex.ycbx.live.LiveExample.bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.selrirex.ycbx.live.LiveExample.PrintedPromise;
import com.tencent.rtmp.TXLivePlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TXLiveModuleTest {
    private static final String PLAY_URL = "rtmp://127.0.0.1/live/test";
    /**
     * Each JS event as its name, a space and its data, in the order sent.
     */
    private final List<String> js = new ArrayList<>();
    private ReactApplicationContext context;
    private TXLiveModule module;

    @Before
    public void setUp() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The package's video view already exists under VIDEO_TAG when each test begins.
        module = LiveExample.startHost(context, (name, data) -> js.add(name + " " + data));
    }

    private static void idle() {
        // Runs all work queued on the main looper; the tests read promise results and logs only
        // after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the message text of each item, in logging order.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void packageHandsTheHostTheModuleAndTheViewManager() {
        TXLivePackage livePackage = new TXLivePackage();
        List<String> names = new ArrayList<>();
        for (NativeModule nativeModule : livePackage.createNativeModules(context)) {
            names.add(nativeModule.getName());
        }
        for (ViewManager viewManager : livePackage.createViewManagers(context)) {
            names.add(viewManager.getName());
        }
        // Modules come before view managers in this list.
        assertEquals(Arrays.asList("TXLiveModule", "RNTXCloudVideoView"), names);
    }

    /**
     * A parent that neither forwards requestLayout nor lays out children leaves the video view to
     * run its own pass: after layout(10, 20, 330, 200) and requestLayout, one idle must clear the
     * request and measure 320 by 180 at left 10.
     */
    @Test
    public void videoViewRunsLayoutPassAtItsBoundsAfterRequestLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As in React Native, the parent neither passes layout requests on nor lays out children.
        FrameLayout reactParent = new FrameLayout(activity) {
            @Override
            public void requestLayout() {
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Measures to the spec's size, defaulting to 0, and never measures its children.
                setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            }
        };
        activity.setContentView(reactParent);
        RNTXCloudVideoView view = new RNTXCloudVideoViewManager().createView(new ThemedReactContext(context));
        reactParent.addView(view);
        // Lets the first layout of the content finish before the bounds are set.
        idle();
        view.layout(10, 20, 330, 200);
        view.requestLayout();
        assertTrue(view.isLayoutRequested());
        idle();
        assertFalse(view.isLayoutRequested());
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(180, view.getMeasuredHeight());
        assertEquals(10, view.getLeft());
    }

    /**
     * Pusher lines from index 1: index 0 is the setConfig touchFocus=true line, the only one an
     * unknown tag leaves. The camera preview starts before startPusher fails its licence check,
     * the promise is rejected with code startPusher and message startPusher fail, and stopPush
     * stops the pusher before the preview.
     */
    @Test
    public void startPushPreviewsThenIsRejectedByTheLicenceCheckOrABadAddressAndStopPushStops() {
        PrintedPromise push = new PrintedPromise("startPush");
        module.startPush("rtmp://127.0.0.1/push", VIDEO_TAG, push);
        idle();
        assertEquals("rejected startPusher startPusher fail", push.result);
        module.stopPush();
        idle();
        assertEquals(Arrays.asList("startCameraPreview", "startPusher rtmp://127.0.0.1/push: licence check failed",
                "stopPusher", "stopCameraPreview true"), logs("TXLivePusher").subList(1, 5));
        PrintedPromise badAddress = new PrintedPromise("startPush");
        // An address without the rtmp scheme is rejected the same way.
        module.startPush("127.0.0.1/push", VIDEO_TAG, badAddress);
        idle();
        assertEquals("rejected startPusher startPusher fail", badAddress.result);
    }

    /**
     * Tag 99 has no view: both promises get the startPusher rejection, nothing but the config line
     * reaches the pusher and the player logs nothing.
     */
    @Test
    public void startPushAndStartPlayRejectAnUnknownTag() {
        PrintedPromise push = new PrintedPromise("startPush");
        PrintedPromise play = new PrintedPromise("startPlay");
        module.startPush("rtmp://127.0.0.1/push", 99, push);
        module.startPlay(PLAY_URL, 1, 99, play);
        idle();
        assertEquals("rejected startPusher startPusher fail", push.result);
        assertEquals("rejected startPusher startPusher fail", play.result);
        assertEquals(Arrays.asList("setConfig touchFocus=true"), logs("TXLivePusher"));
        assertEquals(Arrays.asList(), logs("TXLivePlayer"));
    }

    @Test
    public void pusherControlsReachThePusherAndGetZoomResolvesTheMaximum() {
        PrintedPromise zoom = new PrintedPromise("getZoom");
        module.startPush("rtmp://127.0.0.1/push", VIDEO_TAG, new PrintedPromise("startPush"));
        idle();
        module.setVideoQuality(2, true, false);
        module.setBeautyFilter(1, 5, 3, 2);
        module.switchCamera();
        module.turnOnFlashLight(true);
        module.setZoom(3);
        module.getZoom(zoom);
        module.setExposureCompensation(2);
        module.setTouchFocus(false);
        idle();
        assertEquals("resolved 5", zoom.result);
        assertEquals(Arrays.asList("setVideoQuality 2 true false", "setBeautyFilter 1 5 3 2", "switchCamera",
                "turnOnFlashLight true", "setZoom 3", "setExposureCompensation 2.0", "setConfig touchFocus=false"),
                logs("TXLivePusher").subList(3, 10));
    }

    @Test
    public void playerCallsReachThePlayerAndStopPlayerDestroysThePlayView() {
        PrintedPromise play = new PrintedPromise("startPlay");
        module.startPlay(PLAY_URL, 1, VIDEO_TAG, play);
        module.setRenderMode(1);
        module.setRenderRotation(90);
        module.pausePlayer();
        module.resumePlayer();
        // 12.9 seconds is logged as seek 12, whole seconds only.
        module.seek(12.9f);
        module.stopPlayer();
        idle();
        assertEquals("resolved true", play.result);
        // startPlay's UI block runs after the calls queued beside it.
        assertEquals(Arrays.asList("setRenderMode 1", "setRenderRotation 90", "pause", "resume", "seek 12",
                "stopPlay true", "setPlayerView", "startPlay " + PLAY_URL + " 1"), logs("TXLivePlayer"));
        assertTrue(logs("TXCloudVideoView").isEmpty());

        // The first stopPlayer ran before setPlayerView and destroyed no view; this one, after it,
        // logs onDestroy once.
        module.stopPlayer();
        idle();
        assertEquals(Arrays.asList("onDestroy"), logs("TXCloudVideoView"));
    }

    /**
     * Each code maps to its JS name in order, with -2301 also sent as playEnd; 2003 has no name
     * and sends nothing.
     */
    @Test
    public void playEventsReachJsByTheirNamesAndOthersAreDropped() {
        module.startPlay(PLAY_URL, 1, VIDEO_TAG, new PrintedPromise("startPlay"));
        idle();
        for (int event : new int[]{2004, 2006, -2301, 2014, 2013, 2010, 2005, 2003}) {
            TXLivePlayer.reportEvent(PLAY_URL, event, bundle("EVT_ID", String.valueOf(event)));
        }
        idle();
        assertEquals(Arrays.asList("playBegin {EVT_ID=2004}", "playEnd {EVT_ID=2006}", "playEnd {EVT_ID=-2301}",
                "playLoadingEnd {EVT_ID=2014}", "playPrepared {EVT_ID=2013}", "playInfo {EVT_ID=2010}",
                "playProgress {EVT_ID=2005}"), js);
    }

    /**
     * One host destroy stops the pusher and its preview, stops play and destroys the video view
     * once.
     */
    @Test
    public void hostDestroyStopsPushAndPlay() {
        module.startPush("rtmp://127.0.0.1/push", VIDEO_TAG, new PrintedPromise("startPush"));
        module.startPlay(PLAY_URL, 1, VIDEO_TAG, new PrintedPromise("startPlay"));
        idle();
        context.onHostDestroy();
        idle();
        assertTrue(logs("TXLivePusher").containsAll(Arrays.asList("stopPusher", "stopCameraPreview true")));
        assertTrue(logs("TXLivePlayer").contains("stopPlay true"));
        assertEquals(Arrays.asList("onDestroy"), logs("TXCloudVideoView"));
    }
}
