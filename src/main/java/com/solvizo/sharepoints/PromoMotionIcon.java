/*
 * An icon that bobs up and tilts back and forth on a 3-second loop. It moves only while it is
 * attached, in a focused window, shown, at least partly on screen, and MotionKit.reduced is false.
 * The pre-draw listener and the attach and focus overrides all call updateMotion. updateMotion
 * either starts one animator or tears it down and resets the pose. motionRunning reports whether
 * that animator is running.
 */
package com.solvizo.sharepoints;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

final class PromoMotionIcon extends ImageView {

    private final Rect visible = new Rect();
    private final ViewTreeObserver.OnPreDrawListener visibility = () -> {
        updateMotion();
        return true;
    };
    private final int index;
    private ValueAnimator animator;

    /**
     * index sets the stagger of this icon's cycle and, when it is 1, a larger tilt.
     */
    PromoMotionIcon(Context context, int drawableRes, int index) {
        super(context);
        this.index = index;
        setImageResource(drawableRes);
        setScaleType(ScaleType.FIT_CENTER);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setTag("promo_motion_icon");
    }

    private void updateMotion() {
        boolean run = isAttachedToWindow() && hasWindowFocus() && isShown()
                && getGlobalVisibleRect(visible) && !MotionKit.reduced(getContext());
        if (run && animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(3000L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> {
                // Icons are staggered by index; each wiggles during the first 65% of the cycle, then rests
                float phase = ((float) animation.getAnimatedValue() + index * 0.22f) % 1f;
                // Worked case for index 0 at animated value 0.1625: phase is 0.1625, active 0.25
                // and wave π/2, so the icon is lifted sin(π/4)·2.4 ≈ 1.7 dp and tilted 4°. Once
                // phase passes 0.65, active stays at 1 and both values are 0.
                float active = Math.min(1f, phase / 0.65f);
                double wave = active * Math.PI * 2d;
                // Halving the wave gives one lift per active span, while the rotation swings each
                // way once.
                setTranslationY((float) -Math.sin(wave / 2d)
                        * getResources().getDisplayMetrics().density * 2.4f);
                setRotation((float) Math.sin(wave) * (index == 1 ? 6f : 4f));
            });
            animator.start();
        } else if (!run) {
            stopMotion();
        }
    }

    private void stopMotion() {
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
            animator = null;
        }
        setTranslationY(0f);
        setRotation(0f);
    }

    boolean motionRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(visibility);
        updateMotion();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateMotion();
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(visibility);
        stopMotion();
        super.onDetachedFromWindow();
    }
}
