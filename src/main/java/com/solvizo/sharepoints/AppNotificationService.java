/*
 * Runs as a foreground service that polls the backend every 4 seconds on one background thread for
 * the logged-in account stored in the "share-points" preferences. Each poll checks for an incoming
 * call, new chat messages and business messages. Static volatile fields set by the UI control
 * where a new item goes. If the UI is visible and has a listener, the item is passed to the
 * listener with an in-app sound or vibration; otherwise the service posts a system notification.
 * Per-account cursors in preferences mean only items newer than the last ones seen are delivered,
 * and each network result is checked against the current account before anything is done with it.
 * The service stops itself once the user is logged out.
 */
package com.solvizo.sharepoints;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppNotificationService extends Service {
    /**
     * Low-importance channel used only for the ongoing notification that keeps the service in the
     * foreground.
     */
    private static final String CHANNEL = "chat_connection";
    private static final int FOREGROUND = 9200;
    private static final int CALL_NOTICE = 9270;
    /**
     * Because there is a single thread, polls run one after another and never overlap.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    /**
     * Stops repeated onStartCommand calls from scheduling a second poll loop.
     */
    private boolean started;
    /**
     * elapsedRealtime of the last in-app alert, used by alert() to limit alerts to one every 1500
     * ms.
     */
    private long lastAlert;
    /**
     * Id of the incoming call that was last acted on; an empty string means no call.
     */
    private String ringingId = "";

    interface Listener {
        void message(JSONObject msg, boolean social, long account);
    }

    /**
     * Written from outside this class and read on both the worker and main threads, hence
     * volatile.
     */
    static volatile boolean uiVisible;
    static volatile long openPeer;
    static volatile String openGroup = "";
    static volatile Listener listener;

    /**
     * Does nothing unless the user is logged in. It saves the API base URL where poll() reads it,
     * and any RuntimeException thrown while starting the service is swallowed, so the caller never
     * sees a failure.
     */
    static void start(Context context, String base) {
        SharedPreferences local = context.getSharedPreferences("share-points", MODE_PRIVATE);
        if (!local.getBoolean("loggedIn", false)) return;
        local.edit().putString("chatApiBase", base).apply();
        Intent intent = new Intent(context, AppNotificationService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("share-points", MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "\u6d88\u606f\u8fde\u63a5\u72b6\u6001", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this))
                .setSmallIcon(R.drawable.ic_chat_notification)
                .setContentTitle("\u793a\u4f8b\u6d88\u606f\u670d\u52a1")
                .setContentText("\u597d\u53cb\u6d88\u606f\u4e0e\u4e1a\u52a1\u901a\u77e5\u4fdd\u6301\u8fde\u63a5")
                .setContentIntent(pending)
                .setOngoing(true)
                .build();
        // Runs on every start command, which satisfies the rule that a service started with
        // startForegroundService must call startForeground.
        startForeground(FOREGROUND, notification);
        if (!started) {
            started = true;
            worker.scheduleWithFixedDelay(this::poll, 0, 4, TimeUnit.SECONDS);
        }
        // The system will not recreate the service after killing it, so polling only resumes after
        // start() is called again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Used after each network call because the user can log out or switch accounts while a request
     * is in progress; a stale result is then dropped.
     */
    private boolean current(long account) {
        return account == prefs.getLong("userId", 0L) && prefs.getBoolean("loggedIn", false);
    }

    private void poll() {
        if (!prefs.getBoolean("loggedIn", false)) {
            stopSelf();
            return;
        }
        long account = prefs.getLong("userId", 0L);
        // A new client is built on every poll so that changes to the base URL, user id or session
        // token take effect on the next tick.
        ApiClient api = new ApiClient(prefs.getString("chatApiBase", "https://app.example"));
        api.setUserId(account);
        api.setSessionToken(prefs.getString("sessionToken", ""));
        pollCalls(api, account);
        try {
            String key = "incoming_notice_cursor_" + account;
            // A value of -1 means this account has no chat cursor yet. The first poll then only
            // stores a cursor and delivers nothing, so older messages are not announced.
            long saved = prefs.getLong(key, -1L);
            JSONObject feed = api.get("/api/app/social/chat/notification-feed?after=" + saved);
            if (!current(account)) return;
            JSONArray items = feed.optJSONArray("items");
            if (items != null && saved >= 0) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject msg = items.optJSONObject(i);
                    if (msg == null) continue;
                    String group = msg.optString("groupNo", "");
                    // The conversation on screen is not notified.
                    boolean onScreen = uiVisible && (!group.isEmpty() ? group.equals(openGroup)
                            : openGroup.isEmpty() && openPeer == msg.optLong("peerUserId"));
                    if (!onScreen && prefs.getBoolean("notifyFriendsChat", true)) {
                        // The notification id is the hash of account, group and peer, so new
                        // messages from the same conversation replace that conversation's
                        // notification instead of adding new ones.
                        String owner = account + ":" + msg.optString("groupNo", "") + ":" + msg.optLong("peerUserId");
                        deliver(msg, true, account, owner.hashCode());
                    }
                }
            }
            // Saves the server's cursor, or if there is none, the old cursor raised to at least 0.
            // For example, saved -1 with no cursor in the reply stores 0, which turns on delivery
            // from the next poll onward.
            prefs.edit().putLong(key, feed.optLong("cursor", Math.max(0L, saved))).apply();
        } catch (Exception ignored) {
        }
        try {
            JSONArray messages = api.getArray("/api/app/messages");
            if (!current(account)) return;
            String key = "business_notified_" + account;
            long saved = prefs.getLong(key, -1L);
            long highest = saved;
            // highest tracks the largest id across every message, including read or filtered ones,
            // so those are never announced on a later poll either.
            for (int i = messages.length() - 1; i >= 0; i--) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null) continue;
                long id = message.optLong("id");
                highest = Math.max(highest, id);
                // A message is delivered only when a baseline exists, its id is newer than the
                // baseline, it is unread, and the user's settings allow its type.
                if (saved >= 0 && id > saved && !message.optBoolean("readFlag") && permits(message)) {
                    deliver(message, false, account, ("business:" + account + ":" + id).hashCode());
                }
            }
            // On the first poll this only records a baseline: saved -1 with message ids 5 and 7
            // stores 7 and delivers nothing.
            prefs.edit().putLong(key, Math.max(highest, 0L)).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Acts only when the incoming call id differs from ringingId. It then clears the old call
     * notification and records the new id. If there is no call, or the call screen is already
     * showing this call, it stops there. When the UI is visible it opens the call screen directly
     * on the main thread; otherwise it posts a high-importance ringing notification.
     */
    private void pollCalls(ApiClient api, long account) {
        try {
            JSONObject call = api.get("/api/app/social/calls/incoming");
            if (!current(account)) return;
            String id = call.optString("id", "");
            if (id.equals(ringingId)) return;
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.cancel("calls", CALL_NOTICE);
            // ringingId is updated before the early returns below, so each change of call id is
            // handled at most once.
            ringingId = id;
            if (id.isEmpty() || id.equals(RtcCallActivity.activeId)) return;
            Intent open = RtcCallActivity.intent(this, id, account)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (uiVisible) {
                main.post(() -> {
                    // Checked again on the main thread because the account or the active call may
                    // have changed since the worker thread's check.
                    if (current(account) && RtcCallActivity.activeId.isEmpty()) startActivity(open);
                });
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        "friend_calls_v1",
                        "\u597d\u53cb\u8bed\u97f3\u4e0e\u89c6\u9891\u6765\u7535",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build());
                channel.enableVibration(true);
                manager.createNotificationChannel(channel);
            }
            PendingIntent pending = PendingIntent.getActivity(this, CALL_NOTICE, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, "friend_calls_v1")
                    : new Notification.Builder(this);
            builder.setSmallIcon(R.drawable.ic_chat_notification)
                    .setContentTitle(call.optString("peerName", "\u597d\u53cb") + "\u6765\u7535")
                    .setContentText("VIDEO".equals(call.optString("mediaType")) ?
                            "\u9080\u8bf7\u4f60\u89c6\u9891\u901a\u8bdd" : "\u9080\u8bf7\u4f60\u8bed\u97f3\u901a\u8bdd")
                    .setContentIntent(pending)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setAutoCancel(true)
                    .addAction(new Notification.Action.Builder(null,
                            "\u67e5\u770b\u6765\u7535", pending).build());
            // From Android O onward the call notification removes itself after 45 seconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setTimeoutAfter(45_000);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            }
            // On Android 13 and later a notification is posted only if POST_NOTIFICATIONS has been
            // granted, where 0 is PackageManager.PERMISSION_GRANTED. Otherwise it is silently
            // dropped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0) {
                manager.notify("calls", CALL_NOTICE, builder.build());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The master business switch is checked first. After that, the upper-cased type is matched
     * against keyword groups in order, and the first match decides. For example, "security_login"
     * matches LOGIN and reads securityLoginAlert. Promotional types default to off, the other
     * groups default to on, and a type that matches no group is allowed.
     */
    private boolean permits(JSONObject message) {
        if (!prefs.getBoolean("notifyBusiness", true)) return false;
        String type = message.optString("type", "").toUpperCase(Locale.ROOT);
        if (type.contains("LOGIN") || type.contains("SECURITY")) {
            return prefs.getBoolean("securityLoginAlert", true);
        }
        if (type.contains("SIGN")) return prefs.getBoolean("notifySignIn", true);
        if (type.contains("POINT") || type.contains("REBATE")
                || type.contains("INVITE") || type.contains("REWARD")) {
            return prefs.getBoolean("notifyPoints", true);
        }
        if (type.contains("PROMO") || type.contains("ACTIVITY") || type.contains("MARKETING")) {
            return prefs.getBoolean("notifyPromo", false);
        }
        if (type.contains("RISK") || type.contains("AGREEMENT")) {
            return prefs.getBoolean("notifyRisk", true);
        }
        return true;
    }

    /**
     * Posted to the main thread, where the UI-visibility fields and listener are read. The account
     * is checked again because the message came from a background request.
     */
    private void deliver(JSONObject message, boolean social, long account, int id) {
        main.post(() -> {
            if (!current(account)) return;
            if (uiVisible && listener != null) {
                alert(social);
                listener.message(message, social, account);
            } else {
                system(message, social, account, id);
            }
        });
    }

    /**
     * Plays a short in-app cue. It is skipped if less than 1500 ms have passed since the last cue
     * or if Do Not Disturb filtering is on. Sound plays only in normal ringer mode, while a 90 ms
     * vibration runs in both normal and vibrate modes.
     */
    private void alert(boolean social) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastAlert < 1500) return;
        // The timestamp is set before the Do Not Disturb check, so a suppressed alert still starts
        // a new 1.5-second window.
        lastAlert = now;
        NotificationManager notices = getSystemService(NotificationManager.class);
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (notices.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
            return;
        }
        boolean sound = prefs.getBoolean(social ? "notifyFriendsSound" : "notifyBusinessSound", true);
        boolean vibrate = prefs.getBoolean(social ? "notifyFriendsVibrate" : "notifyBusinessVibrate", true);
        if (sound && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            try {
                Ringtone tone = RingtoneManager.getRingtone(this,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (tone != null) {
                    tone.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                    tone.play();
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (vibrate && audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            try {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(
                                90, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(90);
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void system(JSONObject message, boolean social, long account, int id) {
        boolean popup = prefs.getBoolean(social ? "notifyFriendsPopup" : "notifyBusinessPopup", true);
        boolean sound = prefs.getBoolean(social ? "notifyFriendsSound" : "notifyBusinessSound", true);
        boolean vibrate = prefs.getBoolean(social ? "notifyFriendsVibrate" : "notifyBusinessVibrate", true);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel id encodes the popup, sound and vibrate settings because an app cannot
        // change a channel's sound or vibration after creating it. Each combination therefore gets
        // its own channel. For example, social with popup, no sound and vibration gives
        // "chat_v2_popup_silent_vibrate".
        String channelId = (social ? "chat_v2" : "business_v2") + (popup ? "_popup" : "_quiet")
                + (sound ? "_sound" : "_silent") + (vibrate ? "_vibrate" : "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId, social ? "\u597d\u53cb\u4e0e\u7fa4\u804a\u6d88\u606f" : "\u5e73\u53f0\u4e1a\u52a1\u901a\u77e5",
                    popup ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(sound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null,
                    new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION).build());
            channel.enableVibration(vibrate);
            manager.createNotificationChannel(channel);
        }
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity instance to the
        // front, and the extras tell it which conversation or notice was tapped.
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("chatAccount", account);
        if (social) {
            open.putExtra("chatNotification", true)
                    .putExtra("chatPeer", message.optLong("peerUserId"))
                    .putExtra("chatGroup", message.optString("groupNo", ""))
                    .putExtra("chatName", message.optString("name", "\u597d\u53cb"));
        } else {
            open.putExtra("businessNotification", true).putExtra("noticeId", message.optLong("id"));
        }
        // Using the notification id as the request code gives each conversation or notice its own
        // PendingIntent. With a shared request code, FLAG_UPDATE_CURRENT would overwrite the
        // earlier extras.
        PendingIntent pending = PendingIntent.getActivity(this, id, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, channelId)
                : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_chat_notification)
                .setContentTitle(message.optString(social ? "name" : "title", "\u65b0\u6d88\u606f"))
                .setContentText(message.optString(social ? "preview" : "content", "\u60a8\u6536\u5230\u4e00\u6761\u65b0\u6d88\u606f"))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setCategory(social ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_EVENT)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPriority(popup ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
                .setGroup(social ? "friends" : "business");
        // Before Android O there are no channels, so sound and vibration are set on each
        // notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (sound) builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (vibrate) builder.setVibrate(new long[] {0, 90});
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0) {
            // The tag keeps a friend notification and a business notification apart even if their
            // hashed ids happen to be equal.
            manager.notify(social ? "friends" : "business", id, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        // Stops the poll thread and drops queued main-thread work such as pending deliveries and
        // call-screen launches.
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
