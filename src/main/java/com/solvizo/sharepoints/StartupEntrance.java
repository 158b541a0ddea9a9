/*
 * Overlays a full-screen brand entrance on the host's view group: a LogoLoadView and a slogan,
 * centred on an auth-page-coloured surface. Unless motion is reduced, the logo's progress animates
 * from 0 to 1 over a scaled 1380 ms, starting on the next animation frame. The caller registers
 * its follow-up with whenComplete, and proceed runs it only once the animation has finished or
 * been skipped. After it runs, the overlay is removed. Once close has run, late frames, animation
 * ends and whenComplete calls all do nothing.
 */
package com.solvizo.sharepoints;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class StartupEntrance {
    private final Activity host;
    private final ViewGroup parent;
    private final FrameLayout surface;
    private Runnable continuation;
    private ValueAnimator animation;
    private boolean complete;
    private boolean closed;

    StartupEntrance(Activity host, ViewGroup parent, NativeDesign design) {
        this.host = host;
        this.parent = parent;
        surface = new FrameLayout(host);
        surface.setTag("signedInStartupEntrance");
        surface.setBackgroundColor(AppTheme.AUTH_PAGE);
        // Clickable so that taps stop at the overlay instead of reaching views beneath it.
        surface.setClickable(true);
        surface.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        surface.setContentDescription("\u521d\u6e90\u5e8f\u542f\u52a8\u52a8\u753b");

        LinearLayout content = design.vertical();
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(design.dp(24), design.dp(20), design.dp(24), design.dp(20));
        SplashActivity.LogoLoadView mark = new SplashActivity.LogoLoadView(host);
        content.addView(mark, new LinearLayout.LayoutParams(design.dp(116), design.dp(116)));
        TextView slogan = design.text("\u6211\u4e3a\u81ea\u5df1\u4ee3\u8a00\uff0c\u4eab\u53d7\u4eba\u751f\u73b0\u5728\u505a\u8d77",
                AppTheme.AUTH_INK_3, 13, false);
        slogan.setGravity(Gravity.CENTER);
        slogan.setIncludeFontPadding(false);
        LinearLayout.LayoutParams sloganParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sloganParams.topMargin = design.dp(10);
        content.addView(slogan, sloganParams);
        surface.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        parent.addView(surface, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // With reduced motion the logo is drawn in its final state and marked complete at once, so
        // whenComplete runs its continuation immediately.
        if (MotionKit.reduced(host)) {
            mark.setProgress(1f);
            complete = true;
            return;
        }
        mark.setProgress(0f);
        // Starts on the next frame; the closed check covers a close that runs before that frame.
        surface.postOnAnimation(() -> {
            if (closed) return;
            animation = ValueAnimator.ofFloat(0f, 1f);
            animation.setDuration(MotionKit.scaled(host, 1380L));
            animation.setInterpolator(new LinearInterpolator());
            animation.addUpdateListener(value -> mark.setProgress(
                    (float) value.getAnimatedValue()));
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator ended) {
                    if (closed) return;
                    complete = true;
                    proceed();
                }
            });
            animation.start();
        });
    }

    /**
     * Replaces any earlier continuation; it runs now if the animation is already complete,
     * otherwise when it ends.
     */
    void whenComplete(Runnable next) {
        if (closed) return;
        continuation = next;
        proceed();
    }

    private void proceed() {
        if (!complete || closed || continuation == null) return;
        Runnable start = continuation;
        // Cleared before running, so a continuation runs at most once even if proceed is
        // re-entered.
        continuation = null;
        // A finishing or destroyed host skips the continuation and only tears down the overlay.
        if (host.isFinishing() || host.isDestroyed()) {
            close();
            return;
        }
        // Runs before close so the next screen is set up while the overlay still covers it.
        start.run();
        close();
    }

    void close() {
        closed = true;
        continuation = null;
        if (animation != null) {
            // Listeners are removed before cancel, so the end callback cannot call proceed again.
            animation.removeAllListeners();
            animation.cancel();
        }
        parent.removeView(surface);
    }
}
