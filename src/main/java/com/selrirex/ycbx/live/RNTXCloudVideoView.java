/*
 * A video view that, after each layout request, queues one more measure and layout pass at the
 * size and position it already has. Its own children are then re-laid out inside those bounds.
 */
package com.selrirex.ycbx.live;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class RNTXCloudVideoView extends TXCloudVideoView {
    public RNTXCloudVideoView(Context context) {
        super(context);
    }

    public RNTXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RNTXCloudVideoView(SurfaceView surfaceView) {
        super(surfaceView);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Run a measure + layout pass with the current bounds after each layout request.
        post(measureAndLayout);
    }

    /**
     * Builds exact measure specs from the current width and height, so a 0 by 0 view measures its
     * children at 0 by 0. It then lays them out at unchanged left, top, right and bottom.
     */
    private final Runnable measureAndLayout =
            new Runnable() {
                @Override
                public void run() {
                    measure(
                            MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                    layout(getLeft(), getTop(), getRight(), getBottom());
                }
            };
}
