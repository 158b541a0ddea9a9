/*
 * Draws a row of 3–8 rounded vertical bars centred in the view, and while animating changes their
 * heights through a fixed cycle every 180 ms on the main thread. setAnimating starts or stops a
 * self-reposting tick that advances phase. onDraw uses phase to offset each bar into the cycle,
 * and detaching from the window stops the loop.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/** 轻量音频波形，不引入任何动画库；动画运行在主线程并随 View 生命周期取消。 */
public class VoiceWaveView extends View {
    /**
     * Fractions of the available height; bar i uses LEVELS[(phase + i) % 8], so the pattern
     * appears to shift one bar per tick.
     */
    private static final float[] LEVELS = {0.35f, 0.65f, 1f, 0.55f, 0.85f, 0.45f, 0.75f, 0.5f};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int barCount = 3, barWidth, barGap, color = AppTheme.TEXT, phase; private boolean animating;
    private final Runnable tick = new Runnable() { @Override public void run() {
        // Reposts itself every 180 ms until animating is cleared, and phase wraps at
        // LEVELS.length.
        if (!animating) return; phase = (phase + 1) % LEVELS.length; invalidate(); handler.postDelayed(this, 180);
    } };
    public VoiceWaveView(Context context) { super(context); init(); }
    public VoiceWaveView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    private void init() {
        float density = getResources().getDisplayMetrics().density;
        // Scales with density with a 2 px floor, e.g. density 3 gives width 7 px (7.5 truncated)
        // and gap 6 px.
        barWidth = Math.max(2, (int) (2.5f * density)); barGap = Math.max(2, (int) (2f * density));
        paint.setStyle(Paint.Style.FILL); paint.setStrokeCap(Paint.Cap.ROUND);
    }
    /**
     * Clamps the count to 3..8.
     */
    void setBarCount(int count) { barCount = Math.max(3, Math.min(8, count)); invalidate(); }
    void setWaveColor(int value) { color = value; paint.setColor(value); invalidate(); }
    void setAnimating(boolean value) {
        // Removing the tick before reposting keeps a single tick chain running.
        if (animating == value) return; animating = value; handler.removeCallbacks(tick);
        // Before attachment the first tick is deferred through View.post; the animating check
        // drops it if the animation was switched off meanwhile.
        if (value) { if (isAttachedToWindow()) handler.post(tick); else post(() -> { if (animating) handler.post(tick); }); }
        else invalidate();
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); paint.setColor(color);
        int totalHeight = getHeight() - getPaddingTop() - getPaddingBottom(); int y = getPaddingTop() + totalHeight / 2;
        // Centres the row horizontally; e.g. 3 bars of 7 px with 6 px gaps span 33 px.
        int totalWidth = barCount * barWidth + (barCount - 1) * barGap; int x = (getWidth() - totalWidth) / 2;
        for (int i = 0; i < barCount; i++) {
            // When idle, every bar uses the 0.35 level.
            float level = animating ? LEVELS[(phase + i) % LEVELS.length] : 0.35f;
            // A floor of twice the bar width keeps bars visible in short views.
            int height = Math.max(barWidth * 2, (int) (totalHeight * level));
            paint.setStrokeWidth(barWidth);
            // Each bar is a line of stroke width barWidth along its centre x, and round caps
            // extend it by half a width at both ends.
            canvas.drawLine(x + barWidth / 2f, y - height / 2f, x + barWidth / 2f, y + height / 2f, paint);
            x += barWidth + barGap;
        }
    }
    /**
     * Also clears animating, so a later setAnimating(true) passes the equality check and restarts
     * the tick.
     */
    @Override protected void onDetachedFromWindow() { handler.removeCallbacks(tick); animating = false; super.onDetachedFromWindow(); }
}
