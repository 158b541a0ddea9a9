/*
 * Draws an animated login background of soft radial glows that pulse and drift. start() creates
 * one looping 12-second linear animator; its 0–1 value becomes phase, and each update redraws the
 * view. onDraw derives a sine pulse and orbit positions from phase, paints a base colour, then
 * paints a central glow, a fixed corner glow and three orbiting glows. Detaching from the window
 * calls stop(), which drops the animator, so start() must be called again to resume.
 */
package com.solvizo.sharepoints;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Login background: slowly pulsing and drifting radial glows. */
final class LoginAtmosphere extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase;

    LoginAtmosphere(Context context) {
        super(context);
    }

    void start() {
        // Repeated calls keep a single animator; after stop() the field is null, so a new animator
        // is built.
        if (animator != null) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(12_000L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            // The update listener runs once per frame; invalidate() schedules onDraw with the new
            // phase.
            phase = (Float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // Before layout the size is zero, and gradients with a zero radius are avoided by drawing
        // nothing.
        if (w <= 0 || h <= 0) return;
        canvas.drawColor(AppTheme.BG);
        // Maps the sine to 0..1: phase 0 gives 0.5, 0.25 gives 1, and 0.75 gives 0.
        float pulse = 0.5f + 0.5f * (float) Math.sin(phase * Math.PI * 2.0);
        float cx = w * 0.5f;
        float cy = h * 0.30f;
        // At pulse 0 the radius is 0.62w and the alpha 42; at pulse 1 the radius is 0.66w and the
        // alpha 70.
        float coreRadius = w * (0.62f + pulse * 0.04f);
        paint.setShader(new RadialGradient(
                cx,
                cy,
                coreRadius,
                Color.argb((int) (42 + pulse * 28), 225, 37, 27),
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, coreRadius, paint);

        paint.setShader(new RadialGradient(
                w * 0.18f,
                h * 0.12f,
                w * 0.42f,
                Color.argb(36, 255, 196, 180),
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP));
        canvas.drawCircle(w * 0.18f, h * 0.12f, w * 0.42f, paint);

        for (int index = 0; index < 3; index++) {
            // Each glow turns at 0.35, 0.43 or 0.51 revolutions per cycle, starting 2.1 radians
            // after the previous one.
            double angle = phase * Math.PI * 2.0 * (0.35 + index * 0.08) + index * 2.1;
            float orbitX = cx + (float) Math.cos(angle) * w * (0.22f + index * 0.06f);
            float orbitY = cy + (float) Math.sin(angle) * h * 0.045f + index * h * 0.02f;
            // For index 1: horizontal swing 0.28w, vertical swing 0.045h, shifted 0.02h down,
            // radius 0.095w, alpha 38.
            float r = w * (0.08f + index * 0.015f);
            paint.setShader(new RadialGradient(
                    orbitX,
                    orbitY,
                    r,
                    Color.argb(28 + index * 10, 255, 120, 104),
                    Color.TRANSPARENT,
                    Shader.TileMode.CLAMP));
            canvas.drawCircle(orbitX, orbitY, r, paint);
        }
        // Clears the shader so the shared paint keeps no gradient between frames.
        paint.setShader(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping before super keeps a running animator from invalidating a detached view.
        stop();
        super.onDetachedFromWindow();
    }
}
