/*
 * Shows a banner with a trophy glyph, a label and a clipped viewport that cycles through winner
 * rows fetched for one campaign. While it is attached and its window is visible, it polls the
 * winners endpoint on the worker executor every 15 seconds. When the view is hidden or a request
 * is outstanding, it retries after 5 seconds instead. If the returned array differs from the
 * current one, display restarts at the first row. With two or more rows, the next row slides up
 * into the viewport about every 3400 ms plus animation time. A generation counter, bumped on every
 * resume and stop, discards responses from earlier active periods, and all view state is changed
 * on the UI thread through post.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

final class LotteryWinnerTicker extends LinearLayout {
    private final NativeDesign ui;
    private final ApiClient api;
    private final Executor worker;
    private final long campaign;
    private final FrameLayout viewport;
    /**
     * These are held as fields so removeCallbacks matches the exact instances that were posted.
     */
    private final Runnable poll = this::poll;
    private final Runnable rotate = this::rotate;
    /**
     * Starts empty, so the first render finds no object at index 0 and shows the placeholder row.
     */
    private JSONArray rows = new JSONArray();
    private View current;
    private View incoming;
    private int index;
    /**
     * Counts every row placed in the viewport, including the placeholder and each re-render.
     */
    private int shownCount;
    private boolean active;
    /**
     * Blocks a second request while one is outstanding.
     */
    private boolean inFlight;
    private int generation;
    private long refreshed;

    LotteryWinnerTicker(Context context, NativeDesign ui, ApiClient api, Executor worker, long campaign) {
        super(context); this.ui = ui; this.api = api; this.worker = worker; this.campaign = campaign;
        setTag("lottery_winner_ticker"); setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
        setPadding(ui.dp(9), ui.dp(4), ui.dp(10), ui.dp(4));
        setBackground(ui.gradient(12, new int[] {0xFFFFF5D9, 0xFFFFEBD9}, 0xFFEBC995, 1));

        addView(new Trophy(context), new LayoutParams(ui.dp(30), ui.dp(30)));
        TextView label = ui.plainText("中奖\n播报", 0xFF8B461B, 10, true);
        label.setGravity(Gravity.CENTER); LayoutParams labelParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = ui.dp(5); labelParams.rightMargin = ui.dp(8); addView(label, labelParams);
        View stroke = new View(context); stroke.setBackgroundColor(0x40B97826);
        addView(stroke, new LayoutParams(ui.dp(1), ui.dp(22)));

        viewport = new FrameLayout(context); viewport.setClipChildren(true);
        float fontScale = getResources().getConfiguration().fontScale;
        // The height is at least 36 dp and grows with the font scale: at 1.5 it is 45 dp.
        LayoutParams viewportParams = new LayoutParams(0, ui.dp(Math.max(36, fontScale * 30F)), 1F);
        viewportParams.leftMargin = ui.dp(9); addView(viewport, viewportParams); render();
        setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_NONE);
    }

    private void render() {
        // Running slides are cancelled before their views are removed. Clearing incoming also
        // makes a pending settle step return early.
        if (current != null) current.animate().cancel();
        if (incoming != null) incoming.animate().cancel();
        viewport.removeAllViews(); incoming = null; current = row(rows.optJSONObject(index));
        viewport.addView(current, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); shownCount++;
    }

    private View row(JSONObject reward) {
        LinearLayout panel = ui.vertical(); panel.setGravity(Gravity.CENTER_VERTICAL);
        if (reward == null) {
            panel.addView(ui.plainText("幸运时刻，等你开启", 0xFF8B461B, 12, true));
            panel.addView(ui.plainText("中奖结果以真实抽奖记录为准", 0xFFAB8056, 9, false));
            return panel;
        }
        // Rows whose source is PROMO get the example badge and prize prefix. Every other row is
        // labelled as a real win.
        boolean sample = "PROMO".equals(reward.optString("source"));
        LinearLayout firstLine = ui.horizontal(); firstLine.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = ui.plainText(reward.optString("displayName", "幸运用户"), 0xFF824723, 10, true);
        name.setSingleLine(true); name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        firstLine.addView(name, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView badge = ui.plainText(sample ? "活动展示" : "真实中奖", 0xFF98642D, 8, true);
        badge.setSingleLine(true); badge.setPadding(ui.dp(5), ui.dp(1), ui.dp(5), ui.dp(1));
        badge.setBackground(ui.solid(0x66FFFFFF, 4, 0x33BC842D, 1));
        firstLine.addView(badge); panel.addView(firstLine);
        TextView prize = ui.plainText(sample ? "奖品示例 · " + reward.optString("prizeName")
                : "获得 " + reward.optString("prizeName"), 0xFFC14825, 12, true);
        prize.setSingleLine(true); prize.setEllipsize(android.text.TextUtils.TruncateAt.END); panel.addView(prize);
        panel.setContentDescription(reward.optString("displayName") + "，"
                + (sample ? "活动展示，奖品示例" : "真实中奖，获得") + reward.optString("prizeName"));
        return panel;
    }

    private void poll() {
        // A non-positive campaign disables polling entirely, with nothing rescheduled.
        if (!active || campaign <= 0) return;
        // While hidden, or while a request is outstanding, the method retries in 5 seconds without
        // touching the network.
        if (!isShown() || !getGlobalVisibleRect(new Rect()) || inFlight) { postDelayed(poll, 5000); return; }
        // The generation is captured now, so the response can tell whether a stop or resume
        // happened meanwhile.
        inFlight = true; int requested = generation;
        worker.execute(() -> {
            JSONArray loaded = null; try {
                loaded = api.getArray("/api/app/lottery/winners?campaignId=" + campaign);
            } catch (Exception ignored) { /* A failed request keeps the current board. */ }
            JSONArray result = loaded;
            // Posts back to the UI thread before touching any fields or views.
            post(() -> {
                // Results from an earlier attach cycle are dropped.
                if (requested != generation) return;
                // inFlight is cleared before the active check, so a later resume is not blocked.
                inFlight = false; if (!active) return;
                if (result != null) {
                    // Compares the serialized text. An identical response, such as the same three
                    // winners, keeps the current row and the rotation timing.
                    refreshed = SystemClock.uptimeMillis(); if (!result.toString().equals(rows.toString())) {
                        // New data restarts at the first row and restarts the rotation timer.
                        rows = result; index = 0; render(); scheduleRotate();
                    }
                }
                // The next poll is 15 seconds away, whether or not the request succeeded.
                postDelayed(poll, 15000);
            });
        });
    }

    private void scheduleRotate() {
        // Removing first keeps at most one rotation pending.
        removeCallbacks(rotate); if (active && rows.length() > 1) postDelayed(rotate, 3400);
    }

    private void rotate() {
        // With zero or one row the rotation chain ends until new data reschedules it.
        if (!active || rows.length() < 2) return;
        // When hidden, the swap is skipped and retried after another 3400 ms.
        if (!isShown() || !getGlobalVisibleRect(new Rect())) { scheduleRotate(); return; }
        // The index wraps: with 3 rows, index 2 advances to 0.
        index = (index + 1) % rows.length();
        incoming = row(rows.optJSONObject(index));
        viewport.addView(incoming, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The incoming row starts one viewport height below, where it is clipped. It then slides
        // to 0 while the current row moves up by the same height and fades out.
        float height = viewport.getHeight(); incoming.setTranslationY(height);
        // The guard makes a stale end action harmless after stop or render has cleared incoming.
        Runnable settle = () -> {
            if (!active || incoming == null) return;
            viewport.removeView(current); current = incoming; incoming = null; current.setTranslationY(0); shownCount++;
            scheduleRotate();
        };
        // With reduced motion the rows swap at once, without animation.
        if (MotionKit.reduced(getContext())) { settle.run(); return; }
        current.animate().translationY(-height).alpha(0F).setDuration(460L)
                .setInterpolator(MotionKit.EASE_OUT).start();
        incoming.setAlpha(0F);
        incoming.animate().translationY(0F).alpha(1F).setDuration(460L)
                .setInterpolator(MotionKit.EASE_OUT).withEndAction(settle).start();
    }

    private void resume() {
        // Safe to call repeatedly: it acts only on the first call while inactive, attached and
        // window-visible.
        if (active || !isAttachedToWindow() || getWindowVisibility() != VISIBLE) return;
        // The first poll is posted immediately rather than after 15 seconds.
        active = true; generation++; inFlight = false; post(poll); scheduleRotate();
    }

    // Halts polling and rotation and settles any running animation.
    private void stop() {
        // Bumping the generation discards any outstanding response. Clearing inFlight lets the
        // next resume send a request even if the old one has not returned.
        active = false; generation++; inFlight = false;
        removeCallbacks(poll); removeCallbacks(rotate);
        // The current row is returned to its rest position, and any half-entered row is removed.
        if (current != null) { current.animate().cancel(); current.setTranslationY(0); current.setAlpha(1); }
        if (incoming != null) {
            incoming.animate().cancel(); viewport.removeView(incoming); incoming = null;
        }
    }

    @Override
    protected void onAttachedToWindow() { super.onAttachedToWindow(); post(this::resume); }

    @Override
    protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // viewport is still null until construction has completed.
        if (viewport == null) return;
        // The ticker pauses whenever its window is not visible and resumes when it becomes visible
        // again.
        if (visibility == VISIBLE) resume(); else stop();
    }

    int shownCount() { return shownCount; }

    /**
     * Draws a trophy with a star on a 32x32 grid, stretched independently in each axis to the view
     * size.
     */
    static final class Trophy extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path = new Path();
        Trophy(Context context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save(); canvas.scale(getWidth() / 32F, getHeight() / 32F);
            paint.setShader(new RadialGradient(16, 15, 16, new int[] {0x88FFE8A4, 0x00FFE8A4},
                    null, Shader.TileMode.CLAMP));
            // A soft glow first, then the stroked handles, which the filled cup overlaps.
            canvas.drawCircle(16, 16, 16, paint); paint.setShader(null); paint.setColor(0xFFBA7928);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); canvas.drawRoundRect(4, 7, 28, 17, 6, 6, paint);
            paint.setStyle(Paint.Style.FILL); paint.setShader(new LinearGradient(9, 5, 25, 21,
                    new int[] {0xFFFFF1B7, 0xFFF1BA46, 0xFFCF8E2E}, null, Shader.TileMode.CLAMP));
            // The cup body: straight top, then a curved bottom.
            path.reset(); path.moveTo(8, 5); path.lineTo(24, 5); path.lineTo(22, 17);
            path.quadTo(16, 27, 10, 17); path.close(); canvas.drawPath(path, paint);
            paint.setShader(null); paint.setColor(0xFFD499F7);
            // Stem and base.
            canvas.drawRoundRect(14, 21, 18, 27, 1, 1, paint); canvas.drawRoundRect(10, 27, 22, 30, 2, 2, paint);
            paint.setColor(0xFFFFF7D2); path.reset();
            // Ten points at 36° steps, starting straight up, alternate between radius 4 and 1.8,
            // giving a five-pointed star centred at (16,12).
            for (int i = 0; i < 10; i++) {
                double angle = -Math.PI / 2 + i * Math.PI / 5; float radius = i % 2 == 0 ? 4F : 1.8F;
                float x = 16 + (float) Math.cos(angle) * radius; float y = 12 + (float) Math.sin(angle) * radius;
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close(); canvas.drawPath(path, paint); canvas.restore();
        }
    }
}
