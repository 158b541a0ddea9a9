// Stand-in for the Agora RTC SDK (a call server, camera and microphone that can't be had here): one engine at a time, whose
// calls succeed locally with no media; joining a channel is reported to the handler on the engine's thread.
package io.agora.rtc2;

import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

public abstract class RtcEngine {
    private static RtcEngine current;

    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (config == null || config.mContext == null || config.mEventHandler == null) throw new IllegalArgumentException("config");
        if (current == null) current = new Local(config.mEventHandler);
        return current;
    }

    public static synchronized void destroy() {
        current = null;
    }

    public abstract int setChannelProfile(int profile);
    public abstract int enableAudio();
    public abstract int muteLocalAudioStream(boolean muted);
    public abstract int setAudioProfile(int profile, int scenario);
    public abstract int setDefaultAudioRoutetoSpeakerphone(boolean speaker);
    public abstract int setEnableSpeakerphone(boolean speaker);
    public abstract int enableVideo();
    public abstract int setVideoEncoderConfiguration(VideoEncoderConfiguration configuration);
    public abstract int setupLocalVideo(VideoCanvas canvas);
    public abstract int setupRemoteVideo(VideoCanvas canvas);
    public abstract int startPreview();
    public abstract int stopPreview();
    public abstract int muteLocalVideoStream(boolean muted);
    public abstract int switchCamera();
    public abstract int renewToken(String token);
    public abstract int joinChannelWithUserAccount(String token, String channelId, String userAccount, ChannelMediaOptions options);
    public abstract int leaveChannel();

    private static final class Local extends RtcEngine {
        private final IRtcEngineEventHandler handler;
        private String channel;

        Local(IRtcEngineEventHandler handler) {
            this.handler = handler;
        }

        @Override public int setChannelProfile(int profile) { return 0; }
        @Override public int enableAudio() { return 0; }
        @Override public int muteLocalAudioStream(boolean muted) { return 0; }
        @Override public int setAudioProfile(int profile, int scenario) { return 0; }
        @Override public int setDefaultAudioRoutetoSpeakerphone(boolean speaker) { return 0; }
        @Override public int setEnableSpeakerphone(boolean speaker) { return 0; }
        @Override public int enableVideo() { return 0; }
        @Override public int setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) { return 0; }
        @Override public int setupLocalVideo(VideoCanvas canvas) { return 0; }
        @Override public int setupRemoteVideo(VideoCanvas canvas) { return 0; }
        @Override public int startPreview() { return 0; }
        @Override public int stopPreview() { return 0; }
        @Override public int muteLocalVideoStream(boolean muted) { return 0; }
        @Override public int switchCamera() { return 0; }
        @Override public int renewToken(String token) { return token == null || token.isEmpty() ? -2 : 0; }

        /**
         * Agora lets a project without a certificate join with a null token and has its server
         * assign the uid; this stub rejects a null or empty token with -2 and takes the uid from
         * the account's hash.
         */
        @Override
        public int joinChannelWithUserAccount(String token, String channelId, String userAccount, ChannelMediaOptions options) {
            if (token == null || token.isEmpty() || channelId == null || channelId.isEmpty() || userAccount == null) return -2;
            if (channel != null) return -17;
            channel = channelId;
            int uid = userAccount.hashCode() & 0x7FFFFFFF;
            // Only this join event is ever raised, at once on a new thread; no remote-user,
            // connection, token or error event fires.
            new Thread(() -> handler.onJoinChannelSuccess(channelId, uid, 0), "rtc-events").start();
            return 0;
        }

        @Override
        public int leaveChannel() {
            channel = null;
            return 0;
        }
    }
}
