package com.tencent.rtmp;

import android.os.Bundle;

/** Stand-in for the Tencent live SDK's player listener (README: stubs/). */
public interface ITXLivePlayListener {
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle param);
}
