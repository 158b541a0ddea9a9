/*
 * Runs a one-to-one voice or video call screen for the logged-in account. It polls the server for
 * the call record every two seconds and redraws the screen from it. Once the status turns ACTIVE,
 * it fetches credentials and joins the RTC channel. Network work runs on one single-thread worker,
 * and results come back through the main handler, where all fields and views are touched. Every
 * exit goes through end(), which posts the end or reject action and finishes when that returns or
 * after three seconds; the owning screen stops the keep-alive service in onDestroy.
 */
package com.solvizo.sharepoints;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class RtcCallActivity extends FontActivity {
    // Call id owned by the running call screen; a second screen for another call closes itself.
    static volatile String activeId = "";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so requests run in the order they were submitted; it is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs; private ApiClient api; private NativeDesign ui; private AudioManager audio;
    private RtcEngine engine; private TextView state; private LinearLayout controls; private Button answer, hang;
    private FrameLayout remote, preview; private Ringtone ring; private JSONObject call = new JSONObject();
    /**
     * connected holds elapsedRealtime from the first remote join and stays 0 until then. closed is
     * set only in onDestroy. ending is set by end() or by a final status and stops polling.
     */
    private String id = "", media = "VOICE"; private long account, connected; private boolean closed, joined, joining, muted, speaker, ending, videoOff, screenVisible, ownsCall; private int previousMode;

    public static Intent intent(Context context, String callId, long userId) {
        // REORDER_TO_FRONT brings an existing call screen forward instead of stacking another. The
        // account extra must equal the stored userId, or onCreate closes the screen.
        return new Intent(context, RtcCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("callId", callId).putExtra("account", userId);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ui = new NativeDesign(this); prefs = getSharedPreferences("share-points", MODE_PRIVATE);
        account = prefs.getLong("userId", 0); id = getIntent().getStringExtra("callId");
        // The screen closes unless the user is logged in, the intent's account equals the stored
        // userId (a missing extra reads 0), and callId is exactly 32 lowercase hex characters.
        if (!prefs.getBoolean("loggedIn", false) || account != getIntent().getLongExtra("account", 0)
                || id == null || !id.matches("[a-f0-9]{32}")) { finish(); return; }
        if (!activeId.isEmpty() && !activeId.equals(id)) { finish(); return; }
        // ownsCall marks the instance that must later clear activeId, stop the service and post
        // end; screens that closed above never set it.
        activeId = id; ownsCall = true;
        api = new ApiClient(prefs.getString("chatApiBase", "https://api.example"));
        api.setUserId(account); api.setSessionToken(prefs.getString("sessionToken", ""));
        // The mode read here is restored in onDestroy.
        audio = (AudioManager) getSystemService(AUDIO_SERVICE); previousMode = audio.getMode();
        // The first poll runs right away and then reposts itself.
        build(); main.post(poll);
    }

    /**
     * Builds a status line, a surface holding the remote frame, a centred avatar and a top-right
     * local preview, then the control row and the answer and hang buttons. Tags let render() and
     * join() find views again later.
     */
    private void build() {
        LinearLayout root = ui.vertical(); root.setBackgroundColor(AppTheme.BG); root.setPadding(ui.dp(18), ui.dp(40), ui.dp(18), ui.dp(24));
        root.addView(ui.text("好友通话", AppTheme.TEXT, 23, true));
        state = ui.text("正在连接…", AppTheme.MUTED, 14, false); state.setGravity(Gravity.CENTER); root.addView(state, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(64)));
        FrameLayout surface = new FrameLayout(this); surface.setBackground(ui.solid(AppTheme.CARD, 24, AppTheme.STROKE, 1)); surface.setClipToOutline(true);
        remote = new FrameLayout(this); surface.addView(remote, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        NativeDesign.AvatarView largeAvatar = new NativeDesign.AvatarView(this, "好友"); largeAvatar.setTag("peer_avatar");
        surface.addView(largeAvatar, new FrameLayout.LayoutParams(ui.dp(108), ui.dp(108), Gravity.CENTER));
        preview = new FrameLayout(this); preview.setBackground(ui.solid(AppTheme.FIELD_BG, 16, AppTheme.STROKE, 1)); preview.setClipToOutline(true);
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(ui.dp(100), ui.dp(144), Gravity.TOP | Gravity.RIGHT);
        previewParams.setMargins(0, ui.dp(12), ui.dp(12), 0); surface.addView(preview, previewParams); preview.setVisibility(View.GONE);
        root.addView(surface, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        controls = ui.horizontal(); controls.setGravity(Gravity.CENTER); controls.setPadding(0, ui.dp(20), 0, ui.dp(12)); root.addView(controls);
        // Works before the engine exists; join() applies the stored muted value when it creates
        // the engine.
        Button mic = control("静音", R.drawable.ic_call_mic, v -> { muted = !muted; if (engine != null) engine.muteLocalAudioStream(muted); ((Button) v).setText(muted ? "取消静音" : "静音"); });
        controls.addView(mic, weight());
        // join() later overrides this flag: on for video, off for voice.
        Button speakerButton = control("扬声器", R.drawable.ic_call_speaker, v -> { speaker = !speaker; if (engine != null) engine.setEnableSpeakerphone(speaker); ((Button) v).setText(speaker ? "听筒" : "扬声器"); });
        speakerButton.setTag("speaker"); controls.addView(speakerButton, weight());
        // Hidden until a video call has joined.
        Button camera = control("切换镜头", R.drawable.ic_call_video, v -> { if (engine != null) engine.switchCamera(); }); camera.setTag("switch_camera"); controls.addView(camera, weight()); camera.setVisibility(View.GONE);
        answer = ui.primary("接听"); answer.setOnClickListener(v -> permissionThenAccept()); root.addView(answer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(50))); answer.setVisibility(View.GONE);
        // The callee pressing during RINGING posts .../reject; any other press posts .../end.
        hang = ui.outline("挂断"); hang.setTextColor(AppTheme.BRAND); hang.setOnClickListener(v -> end("RINGING".equals(call.optString("status")) && call.optLong("calleeId") == account ? "reject" : "end"));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(50)); hp.topMargin = ui.dp(10); root.addView(hang, hp);
        setContentView(root);
    }
    /**
     * An equal-weight, 70dp slot for the control row.
     */
    private LinearLayout.LayoutParams weight() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ui.dp(70), 1); p.setMargins(ui.dp(3), 0, ui.dp(3), 0); return p; }
    private Button control(String label, int icon, View.OnClickListener click) { Button button = ui.outline(label); button.setTextSize(11); button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0); button.setCompoundDrawablePadding(ui.dp(5)); button.setOnClickListener(click); return button; }

    /**
     * Stops rescheduling once closed or ending is set. If the account was logged out or switched,
     * the call is ended instead. Otherwise it fetches the record and runs again 2000 ms later.
     */
    private final Runnable poll = new Runnable() { public void run() {
        if (closed || ending) return;
        if (!current()) { end("end"); return; }
        request(() -> api.get("/api/app/social/calls/" + id), RtcCallActivity.this::render);
        main.postDelayed(this, 2000);
    }};
    /**
     * Lets network calls throw; it runs only on the worker thread.
     */
    interface Work { JSONObject run() throws Exception; }
    /**
     * Success is delivered only while the screen is open and the same account is still logged in.
     * A failure runs failed (join() clears joining there so a later ACTIVE poll can retry it), and
     * finishes at once if the call is already ending.
     */
    private void request(Work work, ValueCallback<JSONObject> success) { request(work, success, null); }
    /**
     * A request made after onDestroy is dropped at once. The error text shown is the exception
     * message, with a generic network message when that is null.
     */
    private void request(Work work, ValueCallback<JSONObject> success, Runnable failed) {
        if (closed) return;
        worker.execute(() -> {
            try { JSONObject result = work.run(); main.post(() -> { if (!closed && current()) success.accept(result); }); }
            catch (Exception error) { main.post(() -> { if (!closed) { state.setText(error.getMessage() == null ? "网络暂不可用" : error.getMessage()); if (failed != null) failed.run(); if (ending) finish(); } }); }
        });
    }

    /**
     * Compares the live preferences with the account fixed in onCreate, so a logout or a user
     * switch makes this false.
     */
    private boolean current() { return prefs.getBoolean("loggedIn", false) && prefs.getLong("userId", 0) == account; }
    /**
     * Keeps the latest record in call, whose status hang and the permission result read, and
     * rebinds the avatar. RINGING shows answer and rings only for the callee. ACTIVE stops the
     * ring and joins once. Any other status sets ending, which stops the poll, and finishes after
     * 900 ms.
     */
    private void render(JSONObject data) {
        call = data; media = data.optString("mediaType", "VOICE");
        String status = data.optString("status");
        String name = data.optString("peerName", "好友");
        NativeDesign.AvatarView avatar = findViewById(android.R.id.content).findViewWithTag("peer_avatar");
        if (avatar != null) avatar.bind(data.optString("peerAvatar"), name, api.baseUrl());
        boolean callee = data.optLong("calleeId") == account; hang.setText(callee && "RINGING".equals(status) ? "拒绝" : "挂断");
        if ("RINGING".equals(status)) {
            state.setText(name + " · " + ("VIDEO".equals(media) ? "视频" : "语音") + (callee ? "来电" : "呼叫中…"));
            answer.setVisibility(callee ? View.VISIBLE : View.GONE);
            // The ring null check starts the ringtone only once; a ringtone failure is ignored and
            // the call still shows.
            if (callee && ring == null) try { ring = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)); if (ring != null) ring.play(); } catch (Exception ignored) {}
        } else if ("ACTIVE".equals(status)) {
            stopRing(); answer.setVisibility(View.GONE); hang.setText("挂断"); if (!joined && !joining) join();
            // Example: connected 125 s ago gives seconds = 125, shown as 02:05. Before a remote
            // user joins, a connecting message is shown instead.
            long seconds = connected == 0 ? 0 : (SystemClock.elapsedRealtime() - connected) / 1000;
            state.setText(name + " · " + (connected == 0 ? "正在接通…" : String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60)));
        } else { stopRing(); state.setText("REJECTED".equals(status) ? "对方已拒绝" : "MISSED".equals(status) ? "无人接听" : "通话已结束"); ending = true; main.postDelayed(this::finish, 900); }
    }

    /**
     * The microphone is always required; the camera only when media is VIDEO.
     */
    private boolean permissions() { return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && (!"VIDEO".equals(media) || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED); }
    private void permissionThenAccept() {
        // Request code 41 is shared with join(); onRequestPermissionsResult decides whether to
        // accept or join.
        if (!permissions()) { requestPermissions("VIDEO".equals(media) ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA} : new String[]{Manifest.permission.RECORD_AUDIO}, 41); return; }
        // Blocks repeated taps for 2.5 s so they do not send repeated accept posts.
        answer.setEnabled(false); main.postDelayed(() -> { if (!closed) answer.setEnabled(true); }, 2500);
        // The accept response goes through render() like a poll result, so an ACTIVE reply joins
        // without waiting for the next poll.
        request(() -> api.post("/api/app/social/calls/" + id + "/accept", new JSONObject()), this::render);
    }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != 41) return;
        // If the call is still RINGING, a grant resumes accepting; otherwise it resumes joining. A
        // denial shows a toast and ends the call.
        if (permissions()) { if ("RINGING".equals(call.optString("status"))) permissionThenAccept(); else join(); }
        else { Toast.makeText(this, "通话需要麦克风权限，视频通话还需要相机权限", Toast.LENGTH_LONG).show(); end("end"); }
    }

    /**
     * Starts the keep-alive service, fetches credentials, then builds a fresh engine and joins the
     * channel.
     */
    private void join() {
        // joining stays set while the permission request is open, so the polls do not ask again.
        if (!permissions()) { joining = true; requestPermissions("VIDEO".equals(media) ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA} : new String[]{Manifest.permission.RECORD_AUDIO}, 41); return; }
        joining = true;
        Intent keepAlive = new Intent(this, RtcCallKeepAliveService.class).putExtra("callId", id)
                .putExtra("account", account).putExtra("video", "VIDEO".equals(media));
        try {
            // Android O and later need startForegroundService, and the service calls
            // startForeground. If starting throws, the call ends instead of joining.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(keepAlive);
            else startService(keepAlive);
        } catch (RuntimeException error) { joining = false; end("end"); return; }
        request(() -> api.get("/api/app/social/calls/" + id + "/credentials"), credential -> {
            try {
                // Any earlier engine is left and destroyed first, so only one engine exists at a
                // time.
                if (engine != null) { engine.leaveChannel(); RtcEngine.destroy(); engine = null; }
                RtcEngineConfig config = new RtcEngineConfig(); config.mContext = getApplicationContext();
                config.mAppId = credential.getString("appId");
                config.mEventHandler = events; engine = RtcEngine.create(config);
                engine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
                engine.enableAudio(); engine.muteLocalAudioStream(muted); engine.setAudioProfile(Constants.AUDIO_PROFILE_DEFAULT, Constants.AUDIO_SCENARIO_CHATROOM);
                // The speaker is on by default for video and off for voice; the button label is
                // updated to match.
                speaker = "VIDEO".equals(media); engine.setDefaultAudioRoutetoSpeakerphone(speaker); engine.setEnableSpeakerphone(speaker);
                ((Button) controls.findViewWithTag("speaker")).setText(speaker ? "听筒" : "扬声器");
                ChannelMediaOptions options = new ChannelMediaOptions();
                options.channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION;
                // Joins as a broadcaster publishing the microphone. Camera publishing and video
                // subscription are on only for video calls.
                options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER; options.publishMicrophoneTrack = true; options.autoSubscribeAudio = true;
                options.autoSubscribeVideo = "VIDEO".equals(media); options.publishCameraTrack = "VIDEO".equals(media);
                if ("VIDEO".equals(media)) {
                    engine.enableVideo(); engine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_640x360, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, VideoEncoderConfiguration.STANDARD_BITRATE, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
                    SurfaceView local = new SurfaceView(this); local.setZOrderMediaOverlay(true); preview.removeAllViews(); preview.addView(local, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); preview.setVisibility(View.VISIBLE);
                    engine.setupLocalVideo(new VideoCanvas(local, VideoCanvas.RENDER_MODE_HIDDEN, 0));
                    // If the screen is not visible at join time, local video stays muted until
                    // onResume.
                    if (screenVisible) engine.startPreview(); else engine.muteLocalVideoStream(true);
                    controls.findViewWithTag("switch_camera").setVisibility(View.VISIBLE);
                }
                // Joins with the server-issued token, channel and string account. A negative
                // return is thrown, caught below, and ends the call.
                int joined = engine.joinChannelWithUserAccount(credential.getString("token"), credential.getString("channel"), credential.getString("account"), options);
                if (joined < 0) throw new Exception("通话连接失败（" + joined + "）");
            } catch (Exception error) { joining = false; state.setText("无法连接通话，请重试"); end("end"); }
        }, () -> joining = false);
    }
    /**
     * Posts to the main thread so request() runs there like every other caller, then hands the new
     * token to renewToken.
     */
    private void renew() { main.post(() -> request(() -> api.get("/api/app/social/calls/" + id + "/credentials"), credential -> { if (engine != null) engine.renewToken(credential.optString("token")); })); }
    /**
     * Each callback hops onto the main handler before touching fields or views.
     */
    private final IRtcEngineEventHandler events = new IRtcEngineEventHandler() {
        // Setting joined stops render() from calling join() again.
        @Override public void onJoinChannelSuccess(String channel, int uid, int elapsed) { main.post(() -> { if (closed) return; joined = true; joining = false; }); }
        @Override public void onUserJoined(int uid, int elapsed) {
            // connected is set only on the first remote join, so the timer counts from then. For
            // video, the remote frame gets a new surface bound to uid, and the avatar is hidden.
            main.post(() -> { if (closed) return; if (connected == 0) connected = SystemClock.elapsedRealtime(); if ("VIDEO".equals(media) && engine != null) { SurfaceView view = new SurfaceView(RtcCallActivity.this); remote.removeAllViews(); remote.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); engine.setupRemoteVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid)); View avatar = findViewById(android.R.id.content).findViewWithTag("peer_avatar"); if (avatar != null) avatar.setVisibility(View.GONE); } });
        }
        // The peer leaving ends the call.
        @Override public void onUserOffline(int uid, int reason) { main.post(() -> end("end")); }
        // The token is renewed both before it expires and when the engine asks for one.
        @Override public void onTokenPrivilegeWillExpire(String token) { renew(); }
        @Override public void onRequestToken() { renew(); }
        // Only the FAILED state ends the call; other state changes are ignored.
        @Override public void onConnectionStateChanged(int state, int reason) { if (state == io.agora.rtc2.Constants.CONNECTION_STATE_FAILED) main.post(() -> end("end")); }
        @Override public void onError(int code) {
            main.post(() -> {
                if (!closed) state.setText("连接异常（" + code + "），请检查网络");
            });
        }
    };

    private void stopRing() { if (ring != null) { ring.stop(); ring = null; } }
    /**
     * The ending and closed guard makes this run once. It leaves the channel, stops polling, and
     * finishes when the post returns. The 3000 ms post finishes anyway if the request hangs; a
     * failed request finishes at once because ending is set.
     */
    private void end(String action) {
        if (ending || closed) return; ending = true; stopRing();
        if (engine != null) { engine.leaveChannel(); engine.stopPreview(); }
        main.removeCallbacks(poll);
        request(() -> api.post("/api/app/social/calls/" + id + "/" + action, new JSONObject()), value -> finish());
        main.postDelayed(this::finish, 3000);
    }
    /**
     * Back asks for confirmation; confirming ends the call.
     */
    @Override public void onBackPressed() { new AppDialogs.Builder(this).setTitle("结束通话？").setMessage("离开此页面将结束当前通话").setNegativeButton("继续通话", null).setPositiveButton("结束通话", (d,w) -> end("end")).show(); }
    /**
     * Leaving the screen mutes local video and stops the preview; onResume undoes both.
     * screenVisible is also read by join().
     */
    @Override protected void onStop() { super.onStop(); screenVisible = false; if (engine != null && "VIDEO".equals(media)) { engine.muteLocalVideoStream(true); engine.stopPreview(); } }
    @Override protected void onResume() { super.onResume(); screenVisible = true; if (engine != null && "VIDEO".equals(media)) { engine.startPreview(); engine.muteLocalVideoStream(false); } }
    @Override protected void onDestroy() {
        // closed is set first so queued main-thread results are dropped.
        // removeCallbacksAndMessages clears the poll and any delayed finish.
        closed = true; if (ownsCall) stopService(new Intent(this, RtcCallKeepAliveService.class)); stopRing(); main.removeCallbacksAndMessages(null);
        if (id != null && id.equals(activeId) && ownsCall) activeId = "";
        if (engine != null) { engine.leaveChannel(); engine.stopPreview(); RtcEngine.destroy(); engine = null; }
        if (audio != null) audio.setMode(previousMode);
        // If the screen dies without end(), it still posts end on the worker. shutdown lets queued
        // tasks finish.
        if (ownsCall && !ending && api != null) worker.execute(() -> { try { api.post("/api/app/social/calls/" + id + "/end", new JSONObject()); } catch (Exception ignored) {} });
        worker.shutdown(); super.onDestroy();
    }
}
