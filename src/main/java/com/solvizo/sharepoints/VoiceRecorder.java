/*
 * Records microphone audio into a timestamped file in the app cache, using AAC in MP4 (.m4a) when
 * web-compatible and AMR narrowband (.amr) otherwise. start tears down any earlier recorder and
 * file before building a new MediaRecorder. stop finalizes the recording and either hands the file
 * and a clamped duration to the caller or deletes it. A non-null recorder field means recording is
 * in progress, and release discards both the recorder and the file.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/** 独立管理本机录音文件，界面和回调线程无需了解 MediaRecorder 生命周期。 */
final class VoiceRecorder {
    private final Context context;
    private final boolean webCompatible;
    private MediaRecorder recorder;
    private File outputFile;
    private long startAt;

    interface Callback { void onError(String message); }

    /**
     * Defaults to the web-compatible AAC/MP4 format.
     */
    VoiceRecorder(Context context) { this(context, true); }

    VoiceRecorder(Context context, boolean webCompatible) {
        // Keeps only the application context, which is all getCacheDir needs.
        this.context = context.getApplicationContext();
        this.webCompatible = webCompatible;
    }

    boolean start(Callback callback) {
        // Discards any unfinished recording and its file first, so repeated start calls never
        // leave two recorders or orphaned cache files.
        stopQuietly(); deleteOutput();
        try {
            outputFile = new File(context.getCacheDir(), "voice_" + System.currentTimeMillis() + (webCompatible ? ".m4a" : ".amr"));
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            if (webCompatible) {
                // MP4/AAC 便于网页端直接播放。
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioEncodingBitRate(64000); recorder.setAudioSamplingRate(44100);
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            recorder.setOutputFile(outputFile.getAbsolutePath());
            // startAt is set only after start succeeds; stop and currentSeconds both measure from
            // it.
            recorder.prepare(); recorder.start(); startAt = System.currentTimeMillis(); return true;
        } catch (IOException | RuntimeException exception) {
            // Frees a half-configured recorder; the stale outputFile is removed by the next start,
            // stop or release.
            stopQuietly(); if (callback != null) callback.onError("无法开始录音"); return false;
        }
    }

    /** 返回 [File, Integer seconds]；取消、过短或录音异常时丢弃临时文件。 */
    Object[] stop(boolean cancel) {
        long elapsed = System.currentTimeMillis() - startAt;
        // Rounds up to whole seconds and clamps to 1..60, e.g. 1200 ms gives ceil(1.2) = 2 and
        // 75000 ms gives 60.
        int seconds = Math.min(60, Math.max(1, (int) Math.ceil(elapsed / 1000.0)));
        // stopQuietly comes first so the recorder is always released, even when a later condition
        // fails; a clip also needs at least 700 ms and 256 bytes.
        boolean valid = stopQuietly() && !cancel && elapsed >= 700 && outputFile != null
                && outputFile.exists() && outputFile.length() >= 256;
        if (!valid || seconds < 1) { deleteOutput(); return null; }
        // Clearing outputFile hands ownership to the caller, so later release or start calls leave
        // the file alone.
        File result = outputFile; outputFile = null; return new Object[]{result, seconds};
    }

    int currentSeconds() {
        // Returns 0 when idle; otherwise elapsed time is rounded up with a floor of 1 (2300 ms
        // shows 3), and unlike stop there is no 60-second cap.
        return recorder == null || startAt <= 0 ? 0
                : Math.max(1, (int) Math.ceil((System.currentTimeMillis() - startAt) / 1000.0));
    }

    boolean isRecording() { return recorder != null; }
    private boolean stopQuietly() {
        if (recorder == null) return false;
        // MediaRecorder.stop throws a RuntimeException when no valid audio was captured; that is
        // reported as an unclean stop instead of being propagated.
        boolean stopped = true; try { recorder.stop(); } catch (RuntimeException ignored) { stopped = false; }
        // Runs whatever the stop outcome, so native resources are freed either way.
        try { recorder.release(); } catch (RuntimeException ignored) { }
        recorder = null; return stopped;
    }
    private void deleteOutput() { if (outputFile != null && outputFile.exists()) outputFile.delete(); outputFile = null; }
    void release() { stopQuietly(); deleteOutput(); }
}
