/*
 * Shows a dialog that asks the server to transcribe one voice item, polls until a result arrives,
 * and offers copy and retry. The start routine POSTs to the transcript endpoint on a background
 * worker. Each response is handled on the main thread, which shows the text, shows a final
 * message, or schedules another GET 1.5 s later. Polling stops after 90 follow-ups. A generation
 * counter and an active flag, held in one-element arrays, cause responses from a superseded
 * attempt or a dismissed dialog to be ignored.
 */
package com.solvizo.sharepoints;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Static voice transcript viewer with cancellable polling and clipboard copy. */
final class VoiceTranscriptDialog {
    /**
     * Static, so it is shared by all dialogs; network calls run here and their results are posted
     * back through the main-thread handler.
     */
    private static final ExecutorService worker = Executors.newFixedThreadPool(2);

    /**
     * attempt is 0 for the initial POST response and increases by one per poll; it ends polling at
     * 90.
     */
    private interface ResultHandler { void accept(JSONObject result, int attempt); }

    static void show(Activity activity, ApiClient client, String type, String id) {
        NativeDesign ui = new NativeDesign(activity);
        LinearLayout box = ui.vertical();
        box.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
        TextView text = ui.plainText("正在识别，请稍候…", AppTheme.TEXT, 16, false);
        text.setTextIsSelectable(true); text.setLineSpacing(ui.dp(3), 1);
        ScrollView scroll = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Caps the transcript area at the smaller of 280 dp and 38% of screen height, so
                // long text scrolls, e.g. a 2000 px screen allows at most 760 px.
                int maxHeight = Math.min(ui.dp(280), (int) (getResources().getDisplayMetrics().heightPixels * 0.38f));
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
            }
        }; scroll.addView(text); box.addView(scroll);
        TextView hint = ui.plainText("识别结果仅供参考，可长按选择文字。", AppTheme.MUTED, 12, false);
        hint.setPadding(0, ui.dp(12), 0, 0); box.addView(hint);
        // Buttons get null listeners here and real ones after show(), because AlertDialog's
        // built-in click handling dismisses the dialog and getButton only returns buttons once
        // shown.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("语音转文字").setView(box)
                .setPositiveButton("复制", null).setNeutralButton("重试", null)
                .setNegativeButton("关闭", null).create();
        Handler main = new Handler(Looper.getMainLooper());
        // One-element arrays let the lambdas mutate these values; generation identifies the
        // current attempt and active turns false on dismiss.
        final int[] generation = {0}; final boolean[] active = {true}; final String[] result = {""};
        final String endpoint = "/api/app/voice-transcripts/" + type + "/" + id;
        // Holders let the handler reschedule itself and let Retry call the start routine, since a
        // lambda cannot refer to itself during its own initialization.
        final ResultHandler[] handleRef = new ResultHandler[1];
        final Runnable[] startRef = new Runnable[1];
        final boolean[] activeRef = active; final String[] resultRef = result;
        handleRef[0] = (response, attempt) -> {
            String status = response.optString("status");
            if ("DONE".equals(status)) {
                resultRef[0] = response.optString("text"); text.setText(resultRef[0]);
                // Copy is enabled only for a non-empty transcript; Retry is always re-enabled.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!resultRef[0].isEmpty());
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
            } else if ("EMPTY".equals(status) || "FAILED".equals(status) || "NOT_STARTED".equals(status)
                    || attempt >= 90) {
                // Reached on a terminal status or after 90 follow-up polls, roughly 135 s at 1.5 s
                // each; the server's message is preferred over the default prompt.
                String message = response.optString("message");
                text.setText(message.isEmpty() ? "没有识别到清晰的人声，请重新录制或重试" : message);
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
            } else {
                // Any other status keeps polling.
                text.setText("正在识别，请稍候…");
                // Captures the generation when the poll is scheduled; if Retry or dismissal bumps
                // it, this poll and its response are dropped.
                int current = generation[0];
                main.postDelayed(() -> {
                    // Checked again both before sending the GET and when its result arrives, since
                    // the dialog may have moved on at either point.
                    if (!active[0] || current != generation[0]) return;
                    worker.execute(() -> {
                        try { JSONObject next = client.get(endpoint);
                            main.post(() -> { if (active[0] && current == generation[0]) handleRef[0].accept(next, attempt + 1); });
                        } catch (Exception error) {
                            main.post(() -> { if (active[0] && current == generation[0]) {
                                text.setText("识别连接失败，请重试"); dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                            } });
                        }
                    });
                }, 1500);
            }
        }; startRef[0] = () -> {
            // Incrementing generation invalidates every in-flight request and delayed poll from a
            // previous attempt.
            int current = ++generation[0]; resultRef[0] = ""; text.setText("正在识别，请稍候…");
            // Both buttons stay disabled while the request runs, so Retry cannot stack attempts.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            worker.execute(() -> {
                // The initial POST with an empty body starts the job, and its response enters the
                // handler as attempt 0.
                try { JSONObject response = client.post(endpoint, new JSONObject());
                    main.post(() -> { if (activeRef[0] && current == generation[0]) handleRef[0].accept(response, 0); });
                } catch (Exception error) {
                    main.post(() -> { if (activeRef[0] && current == generation[0]) {
                        text.setText("暂时无法识别，请检查网络后重试");
                        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                    } });
                }
            });
        };
        // On dismiss, the dialog is marked inactive, generation is bumped and every post pending
        // on this dialog's handler is cleared, so requests already running finish but their
        // results are discarded.
        dialog.setOnDismissListener(finished -> { active[0] = false; generation[0]++; main.removeCallbacksAndMessages(null); });
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(ui.solid(Color.WHITE, 22, 0xffe7e9ed, 1));
            // Width is the smaller of screen width minus 32 dp and 480 dp; height wraps the
            // content.
            dialog.getWindow().setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - ui.dp(32), ui.dp(480)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Does nothing until a non-empty DONE transcript has been stored.
            if (!resultRef[0].isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("语音识别结果", resultRef[0]));
                Toast.makeText(activity, "已复制识别文字", Toast.LENGTH_SHORT).show();
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> startRef[0].run());
        // Runs the first attempt only after the button listeners are attached.
        startRef[0].run();
    }
}
