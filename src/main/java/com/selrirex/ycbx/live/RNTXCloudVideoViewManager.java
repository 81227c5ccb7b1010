/*
 * Exposes the video view to React Native under the name RNTXCloudVideoView, creating a new view
 * with the themed context for each instance JavaScript mounts.
 */
package com.selrirex.ycbx.live;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import javax.annotation.Nonnull;

public class RNTXCloudVideoViewManager extends SimpleViewManager<RNTXCloudVideoView> {
    @Nonnull
    @Override
    public String getName() {
        return "RNTXCloudVideoView";
    }

    @Nonnull
    @Override
    protected RNTXCloudVideoView createViewInstance(@Nonnull ThemedReactContext themedReactContext) {
        return new RNTXCloudVideoView(themedReactContext);
    }
}
