/*
 * Plays one voice message at a time through a MediaPlayer held by the shared instance from get().
 * toggle stops whatever is playing and returns if it was the same message; otherwise it starts an
 * async prepare for the new URL. generation increases on every start and stop, and each callback
 * checks the gen and player it captured, so events from a replaced or released player are dropped.
 * Start, stop and error events are posted to the main thread for the single listener and every
 * observer.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

final class VoicePlayer {
    interface Listener {
        void onStart(String messageId);

        void onStop(String messageId);

        void onError(String messageId, String text);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private Listener listener;
    private MediaPlayer player;
    private String playingId = "";
    /**
     * Token for the current playback; both toggle and stop increment it, which marks older
     * callbacks as stale.
     */
    private long generation;
    private final Set<Listener> observers = new CopyOnWriteArraySet<>();

    private static VoicePlayer instance;

    void addListener(Listener listener) {
        observers.add(listener);
    }

    void removeListener(Listener listener) {
        observers.remove(listener);
    }

    static VoicePlayer get() {
        // Created lazily on first call and shared afterwards.
        if (instance == null) instance = new VoicePlayer();
        return instance;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    String playingMessageId() {
        return playingId;
    }

    /**
     * Stays false while the player is still preparing, which the load timeout relies on.
     */
    boolean isPlaying(String messageId) {
        try {
            return messageId != null
                    && messageId.equals(playingId)
                    && player != null
                    && player.isPlaying();
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    void toggle(Context context, String messageId, String rawUrl) {
        if (messageId == null || messageId.isEmpty()) return;
        // Tapping the current message stops it, even while it is still preparing.
        if (messageId.equals(playingId)) {
            stop();
            return;
        }
        stop();
        String url = rawUrl == null ? "" : rawUrl.trim();
        // playingId is not set yet, so this error is not followed by an onStop.
        if (url.isEmpty()) {
            notifyError(messageId, "语音文件不存在");
            return;
        }

        try {
            // A separate reference to this player is kept because the field can be replaced later,
            // and the timeout compares against it.
            final MediaPlayer created = player = new MediaPlayer();
            // Taken after the earlier stop() has already incremented the counter, so it is newer
            // than any earlier callback's token.
            final long gen = ++generation;
            playingId = messageId;
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(context.getApplicationContext(), Uri.parse(url));
            player.setOnPreparedListener(mp -> {
                if (gen != generation || mp != player) return;
                try {
                    mp.start();
                    notifyStart(messageId);
                } catch (RuntimeException ignored) {
                    notifyError(messageId, "无法开始播放，请重试");
                    stop(messageId);
                }
            });
            player.setOnCompletionListener(mp -> {
                if (gen == generation && mp == player) stop(messageId);
            });
            player.setOnErrorListener((mp, what, extra) -> {
                if (gen == generation && mp == player) {
                    notifyError(messageId, "语音加载失败，请检查网络后重试");
                    stop(messageId);
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            });
            player.prepareAsync();
            // 超时仍未开始播放则放弃
            main.postDelayed(() -> {
                if (gen == generation && player == created && !isPlaying(messageId)) {
                    notifyError(messageId, "语音加载超时，请重试");
                    stop(messageId);
                }
            }, 20000);
        } catch (Exception error) {
            notifyError(messageId, "无法播放语音");
            // playingId may already be set here, so stop posts onStop after the onError; the main
            // handler runs them in that order.
            stop(messageId);
        }
    }

    void stop() {
        stop(playingId);
    }

    private void stop(String messageId) {
        // Incremented first so that callbacks from the player about to be released no longer
        // match.
        ++generation;
        String current = playingId;
        if (player != null) {
            try {
                if (player.isPlaying()) player.stop();
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        playingId = "";
        // onStop is sent only if a message was registered, so a second stop in a row stays silent.
        if (current != null && !current.isEmpty()) notifyStop(current);
    }

    private void notifyStart(String messageId) {
        // The listener is read once, so the posted call goes to the listener set when the event
        // happened.
        Listener current = listener;
        if (current != null) {
            main.post(() -> current.onStart(messageId));
        }
        for (Listener observer : observers) {
            main.post(() -> {
                // Membership is checked again when the post runs, so an observer removed in the
                // meantime is skipped.
                if (observers.contains(observer)) observer.onStart(messageId);
            });
        }
    }

    private void notifyStop(String messageId) {
        Listener current = listener;
        if (current != null) {
            main.post(() -> current.onStop(messageId));
        }
        for (Listener observer : observers) {
            // Same delivery rule as for start: posted to the main thread and skipped if the
            // observer was removed first.
            main.post(() -> {
                if (observers.contains(observer)) observer.onStop(messageId);
            });
        }
    }

    private void notifyError(String messageId, String text) {
        Listener current = listener;
        if (current != null) {
            main.post(() -> current.onError(messageId, text));
        }
        for (Listener observer : observers) {
            // Errors follow the same posting and membership check, delivering the message id with
            // the user-facing text.
            main.post(() -> {
                if (observers.contains(observer)) observer.onError(messageId, text);
            });
        }
    }
}
