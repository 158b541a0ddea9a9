/*
 * Turns a button into a submit control. While a request runs, it morphs into a circle with a
 * spinning arc, then shows a green check before handing control back. A phase field (0 idle, 1
 * submitting, 2 succeeded) drives drawing and guards the calls: begin starts a submission, and
 * succeed or fail ends it. succeed may also be called straight from idle. Progress is animated by
 * one ValueAnimator. The completion callback is posted on a main-thread handler and is posted
 * again if the view detaches.
 */
package com.solvizo.sharepoints;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

final class ActionButton extends Button {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path check = new Path();
    private final PathMeasure checkMeasure = new PathMeasure();
    private final Path checkSegment = new Path();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held as one instance so that removeCallbacks in deliverCompletion and onDetachedFromWindow
     * cancels the same delayed post.
     */
    private final Runnable deliver = this::deliverCompletion;
    private int phase;
    private float progress;
    private long started;
    private long confirmed;
    private ValueAnimator morph;
    private Runnable completion;

    ActionButton(Context context) {
        super(context);
    }

    /**
     * Returns false and does nothing unless the button is idle and enabled. Disabling the button
     * keeps a second tap from starting another submission.
     */
    boolean begin() {
        if (phase != 0 || !isEnabled()) return false;
        phase = 1;
        started = SystemClock.uptimeMillis();
        setEnabled(false);
        // Cancels any running view property animation and resets scale, so the morph starts from
        // full size.
        animate().cancel();
        setScaleX(1f);
        setScaleY(1f);
        announceForAccessibility("正在提交");
        animateProgress(1f, 300);
        return true;
    }

    void succeed(Runnable done) {
        if (phase == 2) return;
        // Calling succeed from idle runs begin first, so started is set and the button is disabled
        // before the success phase.
        if (phase == 0) begin();
        phase = 2;
        confirmed = SystemClock.uptimeMillis();
        completion = done;
        announceForAccessibility("已完成");
        MotionKit.haptic(this);
        animateProgress(1f, 260);
        // Off-window there is no frame to animate, so the callback runs at once. Otherwise it
        // waits 650 ms for the check to draw, or 0 ms with reduced motion.
        if (!isAttachedToWindow()) deliverCompletion();
        else handler.postDelayed(deliver, MotionKit.reduced(getContext()) ? 0 : 650);
    }

    /**
     * Does nothing when idle. Otherwise it drops back to idle, stops the morph and collapses
     * progress to 0, so the plain button is drawn again.
     */
    void fail() {
        if (phase == 0) return;
        phase = 0;
        if (morph != null) morph.cancel();
        progress = 0f;
        setEnabled(true);
        announceForAccessibility("提交失败，可以重试");
        invalidate();
        MotionKit.pulse(this);
    }

    private void animateProgress(float target, long duration) {
        if (morph != null) morph.cancel();
        // With reduced motion the value jumps straight to the target and only one redraw is
        // requested.
        if (MotionKit.reduced(getContext())) {
            progress = target;
            invalidate();
            return;
        }
        morph = ValueAnimator.ofFloat(progress, target).setDuration(duration);
        morph.setInterpolator(MotionKit.EASE_DRAWER);
        morph.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        morph.start();
    }

    /**
     * The callback is cleared before it runs, so a repeated delivery finds null. The phase resets
     * to idle only after the callback returns, so code inside it still sees the success state.
     */
    private void deliverCompletion() {
        Runnable done = completion;
        completion = null;
        handler.removeCallbacks(deliver);
        if (done != null) done.run();
        phase = 0;
        progress = 0f;
        setEnabled(true);
        invalidate();
    }

    @Override public void draw(Canvas canvas) {
        if (phase == 0) {
            super.draw(canvas);
            return;
        }
        // Shrinks the button from full width towards a circle as progress grows.
        float h = getHeight(), fullW = getWidth(), side = Math.min(h, fullW);
        // Example: a 300 by 48 px button gives side 48. At progress 0.5 the width is 300 + (48 -
        // 300) * 0.5 = 174.
        float width = fullW + (side - fullW) * progress;
        float stroke = 2f * getResources().getDisplayMetrics().density;
        rect.set((fullW - width) / 2 + stroke, stroke, (fullW + width) / 2 - stroke, h - stroke);
        // The radius moves from 14 dp to half the side. At density 2 and side 48 the end value is
        // 12 dp, or 24 px, which is half the height, so the shape becomes a circle.
        float radius = (14f + (side / getResources().getDisplayMetrics().density / 2 - 14f) * progress)
                * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(phase == 2 ? 0xFF2DBD98 : AppTheme.BRAND);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, side * 0.055f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        float cx = fullW / 2, cy = h / 2;
        if (phase == 2) {
            check.reset();
            check.moveTo(cx - side * 0.16f, cy);
            check.lineTo(cx - side * 0.035f, cy + side * 0.12f);
            check.lineTo(cx + side * 0.18f, cy - side * 0.13f);
            // The check starts 140 ms after confirmation and is fully drawn 200 ms later. At 240
            // ms the drawn fraction is (240 - 140) / 200 = 0.5.
            float draw = MotionKit.reduced(getContext()) ? 1f :
                    Math.max(0f, Math.min(1f, (SystemClock.uptimeMillis() - confirmed - 140) / 200f));
            checkMeasure.setPath(check, false);
            checkSegment.reset();
            checkMeasure.getSegment(0, checkMeasure.getLength() * draw, checkSegment, true);
            canvas.drawPath(checkSegment, paint);
            if (draw < 1f) postInvalidateOnAnimation();
        } else {
            float arcRadius = side * 0.19f;
            rect.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
            // The arc turns 0.36 degrees per millisecond, one full turn per second; the modulo
            // restarts the angle every 1000 ms.
            float angle = MotionKit.reduced(getContext()) ? -90f :
                    -90f + (SystemClock.uptimeMillis() - started) % 1000 * 0.36f;
            canvas.drawArc(rect, angle, 250f, false, paint);
            if (!MotionKit.reduced(getContext())) postInvalidateOnAnimation();
        }
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    @Override protected void onDetachedFromWindow() {
        if (morph != null) morph.cancel();
        handler.removeCallbacks(deliver);
        super.onDetachedFromWindow();
        // A pending completion is posted again after detaching, so the caller's callback still
        // runs and the button returns to idle.
        if (completion != null) handler.post(deliver);
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // super.draw is skipped outside idle, so the label text is not shown; this exposes the
        // phase as the node's text instead.
        if (phase != 0) info.setText(phase == 1 ? "正在提交" : "已完成");
    }
}
