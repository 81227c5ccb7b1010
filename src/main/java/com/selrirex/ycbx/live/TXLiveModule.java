/*
 * Bridges one live-stream pusher and one player to JavaScript: the constructor builds both, with a
 * push config for the pusher, and registers for host lifecycle events. Each method called from
 * JavaScript hops to the UI thread before touching the SDK objects. The two start methods also
 * queue a UI block, so a view tag from JavaScript can be resolved to the native video view. Player
 * events return as named device events, the start methods and getZoom answer through promises, and
 * host destruction stops both pushing and playing.
 */
package com.selrirex.ycbx.live;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;

public class TXLiveModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private static final String TAG = "TXLiveModule";
    /**
     * Kept for looking up the JavaScript event emitter inside the player listener.
     */
    private ReactApplicationContext mReactContext;
    private TXLivePusher mLivePusher;
    private TXLivePlayer mLivePlayer;
    /**
     * One config object shared by setup and setTouchFocus, which edits it and hands it to the
     * pusher again.
     */
    private TXLivePushConfig mLivePushConfig;
    /**
     * Holds the preview view last resolved by startPush; each call replaces it.
     */
    private RNTXCloudVideoView mVideoView;
    /**
     * Holds the player view from the last startPlay, so stopPlayer can call onDestroy on it.
     */
    private RNTXCloudVideoView mPlayerView;

    public TXLiveModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
        // Registering here is what lets onHostDestroy stop pushing and playing when the host goes
        // away.
        reactContext.addLifecycleEventListener(this);
        // Runs before any JavaScript call can arrive, so the pusher, player and config are set for
        // the methods that use them without a null check.
        this.initConfig();
    }

    @NonNull
    @Override
    public String getName() {
        return "TXLiveModule";
    }

    /**
     * Creates the SDK objects in dependency order: the config first, since setConfig takes it,
     * then the pusher, then the player with its listener.
     */
    public void initConfig() {
        mLivePushConfig = new TXLivePushConfig();
        // 1. 初始化实例
        mLivePusher = new TXLivePusher(mReactContext);
        // 3. 设置Config
        mLivePusher.setConfig(mLivePushConfig);
        // 播放实例
        mLivePlayer = new TXLivePlayer(mReactContext);

        // Forwards only seven event codes to JavaScript, under six names; every other code, and
        // all network status, is dropped.
        mLivePlayer.setPlayListener(new ITXLivePlayListener() {
            @Override
            public void onPlayEvent(int event, Bundle param) {
                // The bundle is turned into a map for each event before the code is checked, and
                // that map is the payload of whichever name is sent.
                WritableNativeMap args = Arguments.makeNativeMap(param);
                if (event == 2004) {
                    mReactContext.
                            getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("playBegin", args);
                } else if (event == 2006 || event == -2301) {
                    // Two codes, 2006 and -2301, both arrive as playEnd, so the event name alone
                    // does not say which one fired.
                    mReactContext.
                            getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("playEnd", args);
                } else if (event == 2014) {
                    mReactContext.
                            getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("playLoadingEnd", args);
                } else if (event == 2013) {
                    mReactContext.
                            getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("playPrepared", args);
                } else if (event == 2010) {
                    mReactContext.
                            getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("playInfo", args);
                } else if (event == 2005) {
                    mReactContext.
                            getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("playProgress", args);
                }
            }

            // Left empty, so no network statistics reach JavaScript.
            @Override
            public void onNetStatus(Bundle param) {
            }
        });

    }

    /**
     * 开始推流
     *
     * @param url             推流地址
     * @param viewTag         预览视图的 tag
     * @param promise         promise 成功失败回调
     */
    @ReactMethod
    public void startPush(final String url,  final int viewTag,Promise promise) {
        // Hops to the UI thread and then queues a UI block, which React Native runs after its
        // pending view operations, so a tag for a view just mounted can be resolved.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getReactApplicationContext().getNativeModule(UIManagerModule.class)
                        .addUIBlock(new UIBlock() {
                            @Override
                            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                                // An unknown tag, a view of another class or an SDK exception all
                                // end in the catch, which rejects the promise.
                                try {

                                    // The push preview view.
                                    mVideoView = (RNTXCloudVideoView) nativeViewHierarchyManager
                                            .resolveView(viewTag);

                                    // The preview starts before pushing begins; if startPusher
                                    // then fails, nothing here stops the preview, while stopPush
                                    // does.
                                    mLivePusher.startCameraPreview(mVideoView);
                                    //  3.启动推流
                                    int result = mLivePusher.startPusher(url);
                                    // -5 is the licence check; any negative result is a failure.
                                    if (result == -5) {
                                        Log.i(TAG, "startRTMPPush: license 校验失败");
                                        promise.reject("startPusher", "startPusher fail");
                                        return;
                                    }
                                    // For example, a result of 0 resolves with true, while -1
                                    // rejects with the same code and message as the -5 case.
                                    if (result < 0) {
                                        promise.reject("startPusher", "startPusher fail");
                                        return;
                                    }
                                    promise.resolve(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    promise.reject("startPusher", "startPusher fail");
                                }
                            }
                        });
            }
        });
    }

    @ReactMethod
    public void stopPush() {
        // The check passes whenever the constructor has run; the stop calls themselves run later
        // on the UI thread, pusher first, then the preview.
        if (mLivePusher != null) {
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLivePusher.stopPusher();
                    mLivePusher.stopCameraPreview(true);
                }
            });

        }
    }

    /**
     * 设置推流质量
     *
     * @param quality           推流质量
     * @param adjustBitrate     比特率
     * @param adjustResolution  分辨率
     */
    @ReactMethod
    public void setVideoQuality(final int quality,final boolean adjustBitrate,final boolean adjustResolution) {
        // Passes the three values to the pusher unchecked; this and the camera setters below all
        // run on the UI thread and return nothing to JavaScript.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLivePusher.setVideoQuality(quality, adjustBitrate, adjustResolution);
            }
        });
    }

    /**
     * 设置美颜
     *
     * @param beautyStyle     美颜类型
     * @param beautyLevel     美颜等级
     * @param whiteningLevel  美白等级
     * @param ruddyLevel      红润等级
     */
    @ReactMethod
    public void setBeautyFilter(final int beautyStyle, final int beautyLevel, final int whiteningLevel, final int ruddyLevel) {

        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLivePusher.setBeautyFilter(beautyStyle, beautyLevel, whiteningLevel, ruddyLevel);
            }
        });
    }

    /**
     * 切换摄像头
     */
    @ReactMethod
    public void switchCamera() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLivePusher.switchCamera();
            }
        });
    }

    /**
     * 开启或者闭关闪光灯
     *
     * @param enable true为开启闪光灯，false为关闭闪光灯
     */
    @ReactMethod
    public void turnOnFlashLight(final boolean enable) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLivePusher.turnOnFlashLight(enable);
            }
        });
    }

    /**
     * 设置缩放倍数
     */
    @ReactMethod
    public void setZoom(final int zoom) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLivePusher.setZoom(zoom);
            }
        });
    }

    /**
     * 获取最大缩放倍数
     */
    @ReactMethod
    public void getZoom(Promise promise) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the value on the UI thread and resolves with it; nothing in this method
                // rejects the promise.
                promise.resolve(mLivePusher.getMaxZoom());
            }
        });
    }

    /**
     * 设置曝光
     */
    @ReactMethod
    public void setExposureCompensation(final int rate) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLivePusher.setExposureCompensation(rate);
            }
        });
    }

    /**
     * 设置点击聚焦
     */
    @ReactMethod
    public void setTouchFocus(final boolean touchFocus) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The change is made on the shared config, whose other fields keep their earlier
                // values, and is handed to the pusher through setConfig.
                mLivePushConfig.setTouchFocus(touchFocus);
                mLivePusher.setConfig(mLivePushConfig);
            }
        });
    }

    @ReactMethod
    public void startPlay(final String url, final int playType,final int viewTag,Promise promise) {
        // Resolves the player view the same way startPush resolves its preview, through a UI block
        // run after pending view operations.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getReactApplicationContext().getNativeModule(UIManagerModule.class)
                        .addUIBlock(new UIBlock() {
                            @Override
                            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                                try {
                                    mPlayerView = (RNTXCloudVideoView) nativeViewHierarchyManager
                                            .resolveView(viewTag);


                                    // The view is attached before startPlay, so the player already
                                    // has it when playback starts.
                                    mLivePlayer.setPlayerView(mPlayerView);
                                    mLivePlayer.startPlay(url, playType);
                                    // Resolves with true without looking at startPlay's return
                                    // value; later progress arrives through the player events
                                    // instead.
                                    promise.resolve(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    promise.reject("startPusher", "startPusher fail");
                                }
                            }
                        });
            }
        });
    }

    /**
     * 设置画面的填充模式
     * @param renderMode 填充模式
     */
    @ReactMethod
    public void setRenderMode(final int renderMode) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Applies to the player, not the pusher; the value is passed unchecked.
                mLivePlayer.setRenderMode(renderMode);
            }
        });
    }

    /**
     * 设置画面的旋转角度
     * @param renderRotation 旋转角度
     */
    @ReactMethod
    public void setRenderRotation(final int renderRotation) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLivePlayer.setRenderRotation(renderRotation);
            }
        });
    }

    @ReactMethod
    public void pausePlayer(){
        // The player is set in the constructor, so this check passes after construction; pause
        // here and resume below run later on the UI thread.
        if(mLivePlayer != null){
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLivePlayer.pause();
                }
            });

        }
    }

    @ReactMethod
    public void resumePlayer(){
        if(mLivePlayer != null){
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLivePlayer.resume();
                }
            });

        }
    }

    @ReactMethod
    public void stopPlayer() {
        if (mLivePlayer != null) {
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Also destroys the view saved by startPlay, when one exists.
                    mLivePlayer.stopPlay(true);
                    if(mPlayerView != null){
                        // mPlayerView is not cleared afterwards, so it still points at the same
                        // view on the next call.
                        mPlayerView.onDestroy();
                    }
                }
            });

        }
    }

    @ReactMethod
    public void seek(final float duration) {
        if (mLivePlayer != null) {
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The cast truncates toward zero, so 12.9 seeks to 12 and -0.5 to 0.
                    mLivePlayer.seek((int) duration);
                }
            });
        }
    }

    /**
     * Empty, as is onHostPause, so pushing and playing carry on while the host is in the
     * background.
     */
    @Override
    public void onHostResume() {

    }
    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        // Stops pushing first, then playing, using the same methods JavaScript can call.
        stopPush();
        stopPlayer();
    }
}
