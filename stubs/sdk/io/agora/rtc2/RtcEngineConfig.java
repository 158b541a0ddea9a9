// Stand-in for the Agora RTC SDK (a call server, camera and microphone that can't be had here): the engine's settings.
package io.agora.rtc2;

import android.content.Context;

public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
}
