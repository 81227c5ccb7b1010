package com.tencent.rtmp;

/** Stand-in for the Tencent live SDK's push settings (README: stubs/). */
public class TXLivePushConfig {
    private boolean touchFocus = true;

    public void setTouchFocus(boolean touchFocus) {
        this.touchFocus = touchFocus;
    }

    @Override
    public String toString() {
        return "touchFocus=" + touchFocus;
    }
}
