package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Tencent live SDK's player (README: stubs/): decoder and renderer are a device,
 * so each call only logs what it would drive (tag TXLivePlayer); reportEvent is the stream's part.
 */
public class TXLivePlayer {
    private static final String TAG = "TXLivePlayer";
    /** The players by the url they play. */
    private static final Map<String, TXLivePlayer> playing = new HashMap<>();
    private ITXLivePlayListener listener;

    public TXLivePlayer(Context context) {
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    public void setPlayerView(TXCloudVideoView view) {
        Log.i(TAG, "setPlayerView");
    }

    public int startPlay(String url, int playType) {
        Log.i(TAG, "startPlay " + url + " " + playType);
        playing.put(url, this);
        // This stub always returns 0, whereas the real SDK returns a negative code for an address
        // or play type it cannot play.
        return 0;
    }

    public int stopPlay(boolean isNeedClearLastImg) {
        Log.i(TAG, "stopPlay " + isNeedClearLastImg);
        playing.values().remove(this);
        return 0;
    }

    public void setRenderMode(int mode) {
        Log.i(TAG, "setRenderMode " + mode);
    }

    public void setRenderRotation(int rotation) {
        Log.i(TAG, "setRenderRotation " + rotation);
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public int seek(int time) {
        Log.i(TAG, "seek " + time);
        return 0;
    }

    /** The stream's part: the stream at url reports a play event to its player on the main thread. */
    public static void reportEvent(String url, final int event, final Bundle param) {
        final TXLivePlayer player = playing.get(url);
        if (player == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                player.listener.onPlayEvent(event, param);
            }
        });
    }
}
