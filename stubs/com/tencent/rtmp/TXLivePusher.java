package com.tencent.rtmp;

import android.content.Context;
import android.util.Log;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Stand-in for the Tencent live SDK's pusher (README: stubs/): camera, encoder and streaming client
 * are a device, so each call only logs what it would drive (tag TXLivePusher). No licence can be
 * set, so the licence check fails as the SDK's does without one.
 */
public class TXLivePusher {
    private static final String TAG = "TXLivePusher";
    /** The stand-in camera's maximum zoom. */
    private static final int MAX_ZOOM = 5;
    private TXCloudVideoView preview;

    public TXLivePusher(Context context) {
    }

    public void setConfig(TXLivePushConfig config) {
        Log.i(TAG, "setConfig " + config);
    }

    public void startCameraPreview(TXCloudVideoView view) {
        preview = view;
        Log.i(TAG, "startCameraPreview");
    }

    public void stopCameraPreview(boolean isNeedClearLastImg) {
        preview = null;
        Log.i(TAG, "stopCameraPreview " + isNeedClearLastImg);
    }

    /** Returns -1 for an address that is not rtmp://, else -5: the licence check failed. */
    public int startPusher(String url) {
        if (url == null || !url.startsWith("rtmp://")) {
            Log.i(TAG, "startPusher " + url + ": not an rtmp:// address");
            return -1;
        }
        Log.i(TAG, "startPusher " + url + ": licence check failed");
        return -5;
    }

    public void stopPusher() {
        Log.i(TAG, "stopPusher");
    }

    public void setVideoQuality(int quality, boolean adjustBitrate, boolean adjustResolution) {
        Log.i(TAG, "setVideoQuality " + quality + " " + adjustBitrate + " " + adjustResolution);
    }

    public boolean setBeautyFilter(int style, int beautyLevel, int whiteningLevel, int ruddyLevel) {
        Log.i(TAG, "setBeautyFilter " + style + " " + beautyLevel + " " + whiteningLevel + " " + ruddyLevel);
        return true;
    }

    public void switchCamera() {
        Log.i(TAG, "switchCamera");
    }

    public boolean turnOnFlashLight(boolean enable) {
        Log.i(TAG, "turnOnFlashLight " + enable);
        return true;
    }

    public boolean setZoom(int value) {
        Log.i(TAG, "setZoom " + value);
        return true;
    }

    /** The camera's maximum zoom while a preview runs, else 0. */
    public int getMaxZoom() {
        // This stub uses a fixed maximum while previewing, whereas the real SDK reports the
        // camera's own maximum.
        return preview != null ? MAX_ZOOM : 0;
    }

    public void setExposureCompensation(float value) {
        Log.i(TAG, "setExposureCompensation " + value);
    }
}
