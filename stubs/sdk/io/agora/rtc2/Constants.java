// Stand-in for the Agora RTC SDK (a call server, camera and microphone that can't be had here): its constants.
package io.agora.rtc2;

public final class Constants {
    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    public static final int AUDIO_PROFILE_DEFAULT = 0;
    public static final int AUDIO_SCENARIO_CHATROOM = 5;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CONNECTION_STATE_FAILED = 5;

    private Constants() {
    }
}
