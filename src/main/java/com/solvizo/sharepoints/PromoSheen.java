/*
 * Draws a slanted white highlight that sweeps across a view's foreground every 4.2 seconds,
 * layered over any foreground the view already had. attach installs it once per view and registers
 * it for attach-state changes. While attached, it listens for pre-draw and focus changes and runs
 * updateMotion. updateMotion keeps an animator going only while the host is attached, focused,
 * shown, enabled, at least partly on screen, and MotionKit.reduced is false. The animator writes
 * phase and invalidates, and draw paints the band from phase.
 */
package com.solvizo.sharepoints;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

final class PromoSheen extends Drawable implements View.OnAttachStateChangeListener {

    private final View host;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final Rect visible = new Rect();
    private final ViewTreeObserver.OnPreDrawListener visibility = () -> {
        updateMotion();
        return true;
    };
    private final ViewTreeObserver.OnWindowFocusChangeListener focus = hasFocus -> updateMotion();
    private ValueAnimator animator;
    private float phase;
    private final float offset;

    private PromoSheen(View host, int index) {
        this.host = host;
        // Staggers hosts by index: index 6 gives 1.14, which wraps to 0.14.
        this.offset = (index * 0.19f) % 1f;
    }

    static void attach(View host, int index) {
        // of finds an installed sheen, so a second attach on the same host does nothing.
        if (of(host) != null) return;
        PromoSheen next = new PromoSheen(host, index);
        Drawable previous = host.getForeground();
        // An existing foreground stays underneath in a LayerDrawable instead of being replaced.
        host.setForeground(previous == null ? next
                : new LayerDrawable(new Drawable[]{previous, next}));
        host.addOnAttachStateChangeListener(next);
        if (host.isAttachedToWindow()) next.onViewAttachedToWindow(host);
    }

    static PromoSheen of(View host) {
        Drawable drawable = host.getForeground();
        if (drawable instanceof PromoSheen) return (PromoSheen) drawable;
        // Only the top level of a LayerDrawable is searched for the sheen.
        if (!(drawable instanceof LayerDrawable)) return null;
        LayerDrawable layers = (LayerDrawable) drawable;
        for (int i = 0; i < layers.getNumberOfLayers(); i++) {
            if (layers.getDrawable(i) instanceof PromoSheen) {
                return (PromoSheen) layers.getDrawable(i);
            }
        }
        return null;
    }

    private void updateMotion() {
        boolean run = host.isAttachedToWindow() && host.hasWindowFocus() && host.isShown()
                && host.isEnabled() && host.getGlobalVisibleRect(visible)
                && !MotionKit.reduced(host.getContext());
        if (run && animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(4200L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> {
                phase = ((float) animation.getAnimatedValue() + offset) % 1f;
                invalidateSelf();
            });
            animator.start();
        } else if (!run) stop();
    }

    private void stop() {
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
            animator = null;
        }
        // With the animator gone, draw returns early, so this invalidate clears a band left
        // mid-sweep.
        phase = 1f;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The band sweeps across during the first 30% of each cycle and is hidden for the rest
        if (animator == null || phase > 0.30f) return;
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        float band = Math.max(width * 0.26f, 18f);
        // start travels width + 2·band + height over the visible 30%. For bounds 400 wide and 100
        // high starting at 0, band is 104 and start runs from −204 to 504, reaching 150 (center
        // 254) at phase 0.15.
        float start = bounds.left - band - height + (width + band * 2f + height) * phase / 0.30f;
        float center = start + band;
        paint.setShader(new LinearGradient(start, 0f, center, 0f,
                new int[]{Color.TRANSPARENT, 0x38FFFFFF, Color.TRANSPARENT}, null,
                Shader.TileMode.CLAMP));
        clip.reset();
        float radius = Math.min(height / 2f,
                host.getResources().getDisplayMetrics().density * 18f);
        // The corner radius is half the height or 18 times density, whichever is smaller.
        clip.addRoundRect(new RectF(bounds), radius, radius, Path.Direction.CW);
        int save = canvas.save();
        // The clip is set before the skew, so it stays an upright rounded rectangle while only the
        // band is slanted.
        canvas.clipPath(clip);
        // The skew shifts x by −0.28·y, leaning the band so that lower rows sit further left.
        canvas.skew(-0.28f, 0f);
        canvas.drawRect(start, bounds.top, center, bounds.bottom, paint);
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    boolean motionRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        v.getViewTreeObserver().addOnPreDrawListener(visibility);
        v.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
        updateMotion();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        v.getViewTreeObserver().removeOnPreDrawListener(visibility);
        v.getViewTreeObserver().removeOnWindowFocusChangeListener(focus);
        stop();
    }
}
