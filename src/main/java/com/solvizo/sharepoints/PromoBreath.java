/*
 * Makes a view pulse by scaling it from 1 to 1.055 and back. It runs only while the view is
 * attached, in a focused window, shown, enabled, at least partly on screen, and MotionKit.reduced
 * is false. The attach-state callbacks register a pre-draw listener and a focus listener on the
 * view tree. Both re-run update, which starts the animator when every condition holds and stops it
 * otherwise. wrap adds a padded, non-clipping host so the pulse can grow past the card's bounds.
 */
package com.solvizo.sharepoints;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

final class PromoBreath implements View.OnAttachStateChangeListener {

    private final View view;
    private final Rect visible = new Rect();
    /**
     * Re-checks on every frame, so scrolling off screen or hiding the view stops the pulse;
     * returning true lets the draw go ahead.
     */
    private final ViewTreeObserver.OnPreDrawListener visibility = () -> {
        update();
        return true;
    };
    private final ViewTreeObserver.OnWindowFocusChangeListener focus = hasFocus -> update();
    private ValueAnimator animator;

    private PromoBreath(View view) {
        this.view = view;
    }

    /**
     * When the view is already attached, the attach callback will not fire for that attachment, so
     * it is run directly.
     */
    static void attach(View view) {
        PromoBreath breath = new PromoBreath(view);
        view.addOnAttachStateChangeListener(breath);
        if (view.isAttachedToWindow()) breath.onViewAttachedToWindow(view);
    }

    static FrameLayout wrap(View card, int horizontal, int vertical) {
        FrameLayout host = new FrameLayout(card.getContext());
        // Neither the host nor its padding may clip the child, or the enlarged card is cut at its
        // edges; a 400 px wide card scaled 1.055 around its centre grows 11 px on each side.
        host.setClipChildren(false);
        host.setClipToPadding(false);
        host.setBackground(new ColorDrawable(Color.TRANSPARENT));
        // Padding leaves room for the scaled card to grow without being clipped
        host.setPadding(horizontal, vertical, horizontal, vertical);
        host.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        attach(host);
        return host;
    }

    private void update() {
        boolean run = view.isAttachedToWindow() && view.hasWindowFocus() && view.isShown()
                && view.isEnabled() && view.getGlobalVisibleRect(visible)
                && !MotionKit.reduced(view.getContext());
        if (run && animator == null) {
            // One half cycle is 620 ms and REVERSE plays it back, so a full grow-and-shrink takes
            // 1240 ms.
            animator = ValueAnimator.ofFloat(1f, 1.055f);
            animator.setDuration(620L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                float scale = (float) animation.getAnimatedValue();
                view.setScaleX(scale);
                view.setScaleY(scale);
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // stop clears the field before it cancels, so this identity check keeps an old
                    // animator's end callback from clearing a newer one.
                    if (animator == animation) animator = null;
                }
            });
            animator.start();
        } else if (!run) stop();
    }

    /**
     * Resets the scale to 1 even if no animator ran, so the view never stays enlarged after
     * stopping.
     */
    private void stop() {
        if (animator != null) {
            ValueAnimator active = animator;
            animator = null;
            active.cancel();
            active.removeAllUpdateListeners();
        }
        view.setScaleX(1f);
        view.setScaleY(1f);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        v.getViewTreeObserver().addOnPreDrawListener(visibility);
        v.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
        update();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        v.getViewTreeObserver().removeOnPreDrawListener(visibility);
        v.getViewTreeObserver().removeOnWindowFocusChangeListener(focus);
        stop();
    }
}
