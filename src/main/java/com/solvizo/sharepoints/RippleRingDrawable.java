/*
 * Paints a rounded rectangle in three layers: an optional fill, then a ripple circle around the
 * touch point that grows and fades, then an optional inset stroke. A progress value from 0 to 1
 * drives the ripple. pressDown records the touch point and the circle's reach, then animates
 * progress from 0 to 1. pressUp animates from the current progress to 1. When MotionKit.reduced is
 * true for the host's context, progress is set directly instead. pressDown reads getBounds, so
 * bounds must be set before a press.
 */
package com.solvizo.sharepoints;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/** 涟漪 Drawable：从触点外扩并淡出的圆 + 背景色与描边。 */
final class RippleRingDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final RectF stroke = new RectF();
    private final Path clip = new Path();
    /**
     * Converts dp to px for stroke widths and maxRadiusDp. The no-argument constructor uses 1, so
     * dp values are then taken as pixels.
     */
    private final float density;

    private float cornerRadiusPx;
    private int rippleColor = 0x22000000;
    private int fillColor = 0;
    private int strokeColor = 0;
    private float strokeWidth;
    private float cx;
    private float cy;
    private float maxRadius = 1f;
    /**
     * At 0 no ripple is drawn, and at 1 the ripple's alpha has fallen to zero.
     */
    private float progress;
    private ValueAnimator animator;

    RippleRingDrawable() {
        this.density = 1f;
    }

    RippleRingDrawable(float density, float cornerRadiusPx, int rippleColor) {
        this.density = density;
        this.cornerRadiusPx = cornerRadiusPx;
        this.rippleColor = rippleColor;
    }

    RippleRingDrawable radiusPx(float radiusPx) {
        this.cornerRadiusPx = radiusPx;
        invalidateSelf();
        return this;
    }

    /** 链式别名（Builder 风格）。 */
    RippleRingDrawable radius(float radiusPx) {
        return radiusPx(radiusPx);
    }

    RippleRingDrawable fill(int color) {
        this.fillColor = color;
        invalidateSelf();
        return this;
    }

    RippleRingDrawable stroke(int color, float widthDp) {
        this.strokeColor = color;
        // Stored in pixels, so 1dp at density 3 becomes 3px.
        this.strokeWidth = widthDp * density;
        invalidateSelf();
        return this;
    }

    void setCornerRadius(float cornerRadiusPx) {
        this.cornerRadiusPx = cornerRadiusPx;
        invalidateSelf();
    }

    void setRippleColor(int color) {
        this.rippleColor = color;
        invalidateSelf();
    }

    void pressDown(View host, float touchX, float touchY, float maxRadiusDp) {
        this.cx = touchX;
        this.cy = touchY;
        float w = getBounds().width();
        float h = getBounds().height();
        // Reach is the distance to the farthest corner, so the circle can cover the whole shape.
        // For 100x40 bounds touched at (30,10), farX is 70, farY is 30 and the reach is about
        // 76.2.
        float farX = Math.max(touchX, w - touchX);
        float farY = Math.max(touchY, h - touchY);
        this.maxRadius = (float) Math.sqrt(farX * farX + farY * farY);
        // A positive maxRadiusDp replaces the corner distance.
        if (maxRadiusDp > 0f) {
            this.maxRadius = maxRadiusDp * density;
        }
        if (host != null && MotionKit.reduced(host.getContext())) {
            // Shows a still ripple at 64% of the ripple colour's alpha, since 1 − 0.6² = 0.64.
            progress = 0.6f;
            invalidateSelf();
            return;
        }
        cancelAnimator();
        animator = ValueAnimator.ofFloat(0f, 1f);
        // Math.max keeps the duration at least 1 ms, even when scaled returns 0.
        animator.setDuration(Math.max(1L, MotionKit.scaled(host == null ? null : host.getContext(), 280L)));
        animator.setInterpolator(MotionKit.EASE_OUT);
        animator.addUpdateListener(value -> {
            progress = (Float) value.getAnimatedValue();
            invalidateSelf();
        });
        animator.start();
    }

    void pressUp(View host) {
        cancelAnimator();
        if (host != null && MotionKit.reduced(host.getContext())) {
            progress = 0f;
            invalidateSelf();
            return;
        }
        // Starts from the current progress, so a release mid-press continues the ripple instead of
        // restarting it.
        animator = ValueAnimator.ofFloat(progress, 1f);
        animator.setDuration(Math.max(1L, MotionKit.scaled(host == null ? null : host.getContext(), 160L)));
        animator.setInterpolator(MotionKit.EASE);
        animator.addUpdateListener(value -> {
            progress = (Float) value.getAnimatedValue();
            invalidateSelf();
        });
        animator.start();
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        bounds.set(getBounds());
        if (bounds.isEmpty()) return;

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        if (fillColor != Color.TRANSPARENT) {
            paint.setColor(fillColor);
            canvas.drawRoundRect(bounds, cornerRadiusPx, cornerRadiusPx, paint);
        }

        if (progress > 0f) {
            // Alpha falls as 1 − p². For alpha 34 (0x22) at p = 0.5, this gives 34 × 0.75 = 25.
            int alpha = (int) (Color.alpha(rippleColor) * Math.max(0f, 1f - progress * progress));
            if (alpha > 0) {
                paint.setColor(Color.argb(alpha, Color.red(rippleColor), Color.green(rippleColor), Color.blue(rippleColor)));
                // save and restore keep the clip on the circle only, so the stroke drawn
                // afterwards is not clipped.
                canvas.save();
                clip.reset();
                clip.addRoundRect(bounds, cornerRadiusPx, cornerRadiusPx, Path.Direction.CW);
                canvas.clipPath(clip);
                // The radius grows from 15% of maxRadius at p = 0 to 110% at p = 1.
                float radius = maxRadius * (0.15f + 0.95f * progress);
                canvas.drawCircle(cx, cy, radius, paint);
                canvas.restore();
            }
        }

        if (strokeWidth > 0f && Color.alpha(strokeColor) > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            stroke.set(bounds);
            // Insetting by half the width keeps the stroke inside the bounds. Reducing the corner
            // radius by the same amount keeps the corners concentric.
            stroke.inset(strokeWidth / 2f, strokeWidth / 2f);
            canvas.drawRoundRect(stroke, Math.max(0f, cornerRadiusPx - strokeWidth / 2f),
                    Math.max(0f, cornerRadiusPx - strokeWidth / 2f), paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the ripple and colours can carry partial alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
