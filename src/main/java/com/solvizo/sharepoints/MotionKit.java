/*
 * Supplies shared timing curves, durations, view animations and touch feedback, and scales every
 * duration by the system animator duration scale. The scale is loaded lazily by ensureScale on the
 * first call that brings a non-null context, then refreshed on the main thread by a
 * ContentObserver. reduced and scaled read it, and each animation helper checks reduced first, so
 * a scale at or below 0.01 snaps views to their end state instead of animating. attachPress and
 * attachRipple install PressTouchListener, which drives the press scale, the ShadowCardDrawable
 * pressed state and RippleRingDrawable ripples. enableStagger installs a LayoutTransition that
 * cascades staggerEnter over newly added children.
 */
package com.solvizo.sharepoints;

import android.animation.LayoutTransition;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Zero-dependency motion language.
 *
 * <p>The system animator duration scale is the single source of truth for
 * every animation in the app; it is read once and kept current through a
 * ContentObserver.</p>
 */
final class MotionKit {
    /**
     * Base durations in milliseconds; they are passed through scaled, so the time actually used
     * follows the animator duration scale.
     */
    static final long PRESS_IN = 92;
    static final long PRESS_OUT = 160;
    static final long FAST = 160;
    static final long ENTER = 220;
    static final long EMPHASIS = 260;
    static final long LONG = 280;
    /**
     * Factors a pressed view shrinks to; PRESS_SCALE is the default used by attachPress(View), so
     * a 100 px view pressed down becomes 96 px.
     */
    static final float PRESS_SCALE = 0.960f;
    static final float PRESS_SCALE_SOFT = 0.970f;

    /**
     * Cubic Bézier curves with control points (x1, y1) and (x2, y2); EASE_OUT_BACK has y1 above 1,
     * so it overshoots the target before settling.
     */
    static final TimeInterpolator EASE_OUT = build(0.23f, 1f, 0.32f, 1f);
    static final TimeInterpolator EASE_IN_OUT = build(0.77f, 0f, 0.175f, 1f);
    static final TimeInterpolator EASE_DRAWER = build(0.32f, 0.72f, 0f, 1f);
    static final TimeInterpolator EASE = build(0.25f, 0.1f, 0.25f, 1f);
    static final TimeInterpolator EASE_OUT_BACK = build(0.34f, 1.56f, 0.64f, 1f);
    /**
     * Shared replacement returned by build whenever constructing a PathInterpolator throws.
     */
    private static final TimeInterpolator FALLBACK = new DecelerateInterpolator(2.2f);

    /**
     * SCALE_LOADED guards the one-time load in ensureScale. animatorScale is volatile because the
     * observer writes it on the main thread while any caller may read it. scaleObserver holds the
     * registered observer, or null if registration failed.
     */
    private static final AtomicBoolean SCALE_LOADED = new AtomicBoolean(false);
    private static volatile float animatorScale = 1f;
    private static ContentObserver scaleObserver;

    private MotionKit() {
    }

    /**
     * Catches any Throwable from PathInterpolator, so every curve constant above is non-null even
     * when the platform rejects the points.
     */
    static TimeInterpolator build(final float x1, final float y1, final float x2, final float y2) {
        try {
            return new PathInterpolator(x1, y1, x2, y2);
        } catch (Throwable ignored) {
            return FALLBACK;
        }
    }

    /**
     * Loads the scale once per process; a null context leaves it unloaded, so a later call with a
     * context can still do the load.
     */
    static void ensureScale(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        // compareAndSet lets only the first caller through, so a later call never re-reads the
        // setting or registers a second observer.
        if (!SCALE_LOADED.compareAndSet(false, true)) return;
        animatorScale = readScale(app);
        // The Handler on the main looper makes onChange run on the main thread, re-reading the
        // setting whenever it changes.
        scaleObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                animatorScale = readScale(app);
            }
        };
        // If registration throws, the value read above stays in place for the rest of the process
        // and is never refreshed.
        try {
            app.getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                    false, scaleObserver);
        } catch (Throwable ignored) {
            scaleObserver = null;
        }
    }

    /**
     * Values at or below 0.01 are clamped to 0, so reduced and scaled agree on what counts as off;
     * a failed read falls back to the normal scale of 1. Example: a setting of 0.5 is returned as
     * 0.5, and 0.005 as 0.
     */
    private static float readScale(Context context) {
        try {
            float value = Settings.Global.getFloat(context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            return value <= 0.01f ? 0f : value;
        } catch (Throwable ignored) {
            return 1f;
        }
    }

    /**
     * True when animations are effectively off; callers then set end values directly.
     */
    static boolean reduced(Context context) {
        ensureScale(context);
        return animatorScale <= 0.01f;
    }

    /**
     * Returns base times the scale, with the scale capped at 4 and the result at least 1 ms, or 0
     * when animations are off. Examples: base 220 at scale 0.5 gives 110; at scale 10 the cap
     * gives 880; base 0 at scale 1 gives 1.
     */
    static long scaled(Context context, long base) {
        ensureScale(context);
        float scale = animatorScale;
        if (scale <= 0.01f) return 0;
        return Math.max(1, Math.round(base * Math.min(scale, 4f)));
    }

    static void attachPress(View view) {
        attachPress(view, PRESS_SCALE);
    }

    /**
     * Replaces any earlier touch listener; the listener returns false, so the view's own click
     * handling still runs after it.
     */
    static void attachPress(final View view, final float scale) {
        if (view == null) return;
        view.setClickable(true);
        installPressSurface(view);
        view.setOnTouchListener(new PressTouchListener(scale, false, 0f));
    }

    /**
     * Scale 1 turns the shrink animation off, so feedback comes only from a RippleRingDrawable
     * background, expanded to maxExpandDp.
     */
    static void attachRipple(View view, final float maxExpandDp) {
        if (view == null) return;
        view.setClickable(true);
        view.setOnTouchListener(new PressTouchListener(1f, true, maxExpandDp));
    }

    /**
     * Takes the ripple corner radius from the background so the ripple matches its shape: a
     * ShadowCardDrawable's own radius, a GradientDrawable's radius on API 24 and above, otherwise
     * 12 dp. An existing foreground is left untouched.
     */
    static void installPressSurface(final View view) {
        if (view.getForeground() != null) return;
        float density = view.getResources().getDisplayMetrics().density;
        float corner = 12f * density;
        Drawable background = view.getBackground();
        if (background instanceof ShadowCardDrawable) {
            corner = ((ShadowCardDrawable) background).cornerRadius();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && background instanceof GradientDrawable) {
            corner = ((GradientDrawable) background).getCornerRadius();
        }
        // The mask only shapes the ripple and its white is not drawn; the ripple itself is black
        // at alpha 22 of 255.
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(corner);
        view.setForeground(new RippleDrawable(
                ColorStateList.valueOf(Color.argb(22, 0, 0, 0)), null, mask));
    }

    /**
     * Unlike installPressSurface, this always replaces the foreground, using maxExpandDp as the
     * mask's corner radius in dp and the given colour for the ripple.
     */
    static void pressColor(View view, float maxExpandDp, int color) {
        float density = view.getResources().getDisplayMetrics().density;
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(maxExpandDp * density);
        view.setForeground(new RippleDrawable(ColorStateList.valueOf(color), null, mask));
    }

    /**
     * Any failure from the haptic call is swallowed, so feedback is best effort.
     */
    static void haptic(View view) {
        if (view == null) return;
        try {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Fades, lifts and slightly enlarges a view into place. The start delay grows by 32 ms per
     * index, is capped at 220 ms and is not scaled; index 3 waits 96 ms, and index 7 waits 220 ms
     * instead of 224.
     */
    static void staggerEnter(Context context, View view, int index) {
        if (view == null || context == null) return;
        // With animations off the view is reset to its resting state, undoing any values left by
        // an earlier interrupted entrance.
        if (reduced(context)) {
            view.setAlpha(1f);
            view.setTranslationY(0f);
            view.setScaleX(1f);
            view.setScaleY(1f);
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        view.setAlpha(0f);
        view.setTranslationY(12f * density);
        view.setScaleX(0.985f);
        view.setScaleY(0.985f);
        // The 280 ms base, equal to LONG, goes through scaled.
        view.animate()
                .alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                .setStartDelay(Math.min(index * 32L, 220L))
                .setDuration(scaled(context, 280))
                .setInterpolator(EASE_OUT)
                .start();
    }

    /**
     * Drops a view in from 6 dp above while fading it in over ENTER.
     */
    static void headerEnter(View view) {
        if (view == null) return;
        Context context = view.getContext();
        if (reduced(context)) {
            view.setAlpha(1f);
            view.setTranslationY(0f);
            return;
        }
        view.setAlpha(0f);
        view.setTranslationY(-6f * context.getResources().getDisplayMetrics().density);
        view.animate().alpha(1f).translationY(0f)
                .setDuration(scaled(context, ENTER))
                .setInterpolator(EASE_OUT)
                .start();
    }

    /**
     * Enters from 10 dp below over EMPHASIS; the end action pins the final alpha and offset once
     * the animation completes.
     */
    static void pageEnter(View view) {
        if (view == null) return;
        Context context = view.getContext();
        if (reduced(context)) {
            // Cancelling first stops a running entrance, which would otherwise keep overwriting
            // the values set next on later frames.
            view.animate().cancel();
            view.setAlpha(1f);
            view.setTranslationY(0f);
            return;
        }
        view.setAlpha(0f);
        view.setTranslationY(10f * context.getResources().getDisplayMetrics().density);
        view.animate().alpha(1f).translationY(0f)
                .setDuration(scaled(context, EMPHASIS))
                .setInterpolator(EASE_OUT)
                .withEndAction(() -> {
                    view.setAlpha(1f);
                    view.setTranslationY(0f);
                })
                .start();
    }

    /** Bottom-sheet entrance. Exit pairs use {@link #sheetExit}. */
    static void sheetEnter(View sheet) {
        if (sheet == null) return;
        Context context = sheet.getContext();
        if (reduced(context)) {
            sheet.setTranslationY(0f);
            sheet.setAlpha(1f);
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        // Starts one sheet height below its resting place, or 520 dp when the sheet is not yet
        // measured and reports height 0, then slides up over a 300 ms base.
        sheet.setTranslationY(sheet.getHeight() > 0 ? sheet.getHeight() : 520f * density);
        sheet.animate()
                .translationY(0f)
                .setDuration(scaled(context, 300))
                .setInterpolator(EASE_DRAWER)
                .start();
    }

    /**
     * Runs onEnd at once when there is no sheet or animations are off; otherwise onEnd is the end
     * action of the slide, which ViewPropertyAnimator skips if the animation is cancelled. onEnd
     * may be null.
     */
    static void sheetExit(final View sheet, final Runnable onEnd) {
        if (sheet == null) {
            if (onEnd != null) onEnd.run();
            return;
        }
        Context context = sheet.getContext();
        if (reduced(context)) {
            if (onEnd != null) onEnd.run();
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        // Slides down by the sheet's height, or 520 dp if unmeasured, over a 170 ms base, shorter
        // than the 300 ms entrance.
        float distance = sheet.getHeight() > 0 ? sheet.getHeight() : 520f * density;
        sheet.animate().translationY(distance)
                .setDuration(scaled(context, 170))
                .setInterpolator(EASE)
                .withEndAction(onEnd)
                .start();
    }

    /**
     * Always starts from alpha 0, so even a view that is already visible fades in again.
     */
    static void fadeIn(View view, long base) {
        if (view == null) return;
        if (reduced(view.getContext())) { view.setAlpha(1f); return; }
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(scaled(view.getContext(), base))
                .setInterpolator(EASE).start();
    }

    /**
     * Fades from the current alpha; onEnd follows the same immediate-or-end-action rule as
     * sheetExit.
     */
    static void fadeOut(final View view, long base, final Runnable onEnd) {
        if (view == null) { if (onEnd != null) onEnd.run(); return; }
        if (reduced(view.getContext())) { if (onEnd != null) onEnd.run(); return; }
        view.animate().alpha(0f).setDuration(scaled(view.getContext(), base))
                .setInterpolator(EASE).withEndAction(onEnd).start();
    }

    /** Single restrained pulse. */
    static void pulse(final View view) {
        if (view == null) return;
        if (reduced(view.getContext())) return;
        // Cancels any running view animation, shrinks to 0.94 over a 60 ms base, then the end
        // action springs back to 1 over 220 ms with the overshooting EASE_OUT_BACK.
        view.animate().cancel();
        view.animate().scaleX(0.94f).scaleY(0.94f)
                .setDuration(scaled(view.getContext(), 60))
                .setInterpolator(EASE)
                .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f)
                        .setDuration(scaled(view.getContext(), 220))
                        .setInterpolator(EASE_OUT_BACK)
                        .start())
                .start();
    }

    /** Living dot: continuous subtle breath. */
    static void breath(final View dot) {
        // Loops without end: each 900 ms grow and shrink pair finishes by calling breath again,
        // which repeats the reduced check every cycle. These durations skip scaled, and cancelling
        // the view's animator stops the loop because end actions do not run on cancel.
        if (dot == null) return;
        if (reduced(dot.getContext())) return;
        dot.animate().scaleX(1.12f).scaleY(1.12f)
                .setDuration(900).setInterpolator(EASE_IN_OUT)
                .withEndAction(() -> dot.animate().scaleX(1f).scaleY(1f)
                        .setDuration(900).setInterpolator(EASE_IN_OUT)
                        .withEndAction(() -> breath(dot)).start())
                .start();
    }

    /**
     * Animates a view's text from one number to another over scaled(base), formatting each frame
     * with the given count of decimals.
     */
    static void countUp(final TextView view, final double from, final double to, final int decimals, long base) {
        if (view == null) return;
        // Differences below 1e-4 count as no change, and the final text is written directly. While
        // animating, each value is computed in double from the animated fraction, so the last one
        // is the requested value.
        if (reduced(view.getContext()) || Math.abs(to - from) < 1e-4) {
            view.setText(formatNumber(to, decimals));
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat((float) from, (float) to);
        animator.setDuration(scaled(view.getContext(), base));
        animator.setInterpolator(EASE_OUT);
        // Example: from 0 to 100 with 1 decimal, an eased fraction of 0.25 shows 25.0.
        animator.addUpdateListener(value -> view.setText(formatNumber(from + (to - from) * value.getAnimatedFraction(), decimals)));
        animator.start();
    }

    /**
     * Uses a fixed locale rather than the device default, so a value formats the same way on every
     * device; 3.14159 with 2 decimals gives 3.14.
     */
    private static String formatNumber(double value, int decimals) {
        return String.format(Locale.CHINA, "%." + decimals + "f", value);
    }

    /**
     * Implicit staggered entrance for children added to the group. Children
     * inserted before the posted flush runs receive a shallow cascade.
     */
    static void enableStagger(final ViewGroup group) {
        // Animations are checked only here: if they are off when this runs, no transition is
        // installed and the group never cascades, even after the scale changes.
        if (group == null || reduced(group.getContext())) return;
        final Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array shares the child count by reference with the transition; children
        // already present count as shown.
        final int[] lastCount = {group.getChildCount()};
        group.setLayoutTransition(new StaggerTransition(group, handler, lastCount));
    }

    /**
     * Replaces the default layout animations with a per-batch cascade: additions only schedule a
     * flush, and the flush compares the child count with lastCount to find the new children.
     */
    private static final class StaggerTransition extends LayoutTransition {
        private final ViewGroup group;
        private final Handler handler;
        private final int[] lastCount;
        private boolean scheduled;
        private final Runnable flush = new Runnable() {
            @Override
            public void run() {
                // Clearing the flag first lets additions made after this flush schedule a new one.
                scheduled = false;
                int total = group.getChildCount();
                // Assumes new children are appended at the end; removeChild lowers the count, so
                // a cleared and refilled group cascades again. Example: a count going from 5 to 9
                // animates children 5 to 8 at offsets 0 to 3.
                int added = total - lastCount[0];
                if (added <= 0) {
                    lastCount[0] = total;
                    return;
                }
                int start = lastCount[0];
                lastCount[0] = total;
                // At most 14 new children cascade; in a batch of 20, the last 6 get no entrance
                // and are left as they are.
                int cap = Math.min(added, 14);
                for (int offset = 0; offset < cap; offset++) {
                    staggerEnter(group.getContext(), group.getChildAt(start + offset), offset);
                }
            }
        };

        StaggerTransition(ViewGroup group, Handler handler, int[] lastCount) {
            this.group = group;
            this.handler = handler;
            this.lastCount = lastCount;
            // Zero duration makes any animation the base class still starts instant.
            setDuration(0);
        }

        @Override
        public void addChild(ViewGroup parent, View child) {
            // Several additions before the main thread runs the posted flush share one flush, so
            // the whole batch cascades from offset 0.
            if (!scheduled) {
                scheduled = true;
                handler.post(flush);
            }
        }

        @Override
        public void removeChild(ViewGroup parent, View child) {
            // super is not called either, so a removed child goes at once.
            lastCount[0] = Math.max(0, lastCount[0] - 1);
        }
    }

    /** Touch feedback with movement cancellation and optional ripple. */
    private static final class PressTouchListener implements View.OnTouchListener {
        /**
         * A scale below 1 enables the shrink; ripple with radiusDp enables RippleRingDrawable
         * feedback. pressing marks an active press so release acts once per press, and downX and
         * downY hold the view-local touch-down point for the slop test.
         */
        private final float scale;
        private final boolean ripple;
        private final float radiusDp;
        private boolean pressing;
        private float downX;
        private float downY;

        PressTouchListener(float scale, boolean ripple, float radiusDp) {
            this.scale = scale;
            this.ripple = ripple;
            this.radiusDp = radiusDp;
        }

        /**
         * Mirrors the press state onto a ShadowCardDrawable background; other backgrounds are
         * ignored.
         */
        private void surfacePressed(View view, boolean pressed) {
            if (view.getBackground() instanceof ShadowCardDrawable) {
                ((ShadowCardDrawable) view.getBackground()).setPressed(pressed);
            }
        }

        /**
         * Returns early when no press is active, so a move past slop followed by the up event
         * releases only once. The scale-back runs even when animations are off, with a duration of
         * 0.
         */
        private void release(View target) {
            if (!pressing) return;
            pressing = false;
            surfacePressed(target, false);
            if (scale < 1f) {
                target.animate().cancel();
                target.animate().scaleX(1f).scaleY(1f)
                        .setStartDelay(0)
                        .setDuration(scaled(target.getContext(), PRESS_OUT))
                        .setInterpolator(EASE_OUT).start();
            }
            if (ripple && target.getBackground() instanceof RippleRingDrawable) {
                ((RippleRingDrawable) target.getBackground()).pressUp(target);
            }
        }

        @Override
        public boolean onTouch(View target, MotionEvent event) {
            // A disabled view ends any press in progress and never starts a new one.
            if (!target.isEnabled()) {
                release(target);
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pressing = true;
                    downX = event.getX();
                    downY = event.getY();
                    surfacePressed(target, true);
                    // Skipped when animations are off, so the view does not shrink at all.
                    if (scale < 1f && !reduced(target.getContext())) {
                        // Cancelling also stops an entrance still running, so the view is then
                        // put at its resting alpha and offset.
                        target.animate().cancel();
                        target.setAlpha(1f);
                        target.setTranslationY(0f);
                        target.animate().scaleX(scale).scaleY(scale)
                                .setStartDelay(0)
                                .setDuration(scaled(target.getContext(), PRESS_IN))
                                .setInterpolator(EASE_OUT).start();
                    }
                    if (ripple && target.getBackground() instanceof RippleRingDrawable) {
                        ((RippleRingDrawable) target.getBackground()).pressDown(target, downX, downY, radiusDp);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moving farther than the system touch slop on either axis ends the visual
                    // press while the gesture continues; with a slop of 24 px, a 30 px sideways
                    // move releases.
                    int slop = ViewConfiguration.get(target.getContext()).getScaledTouchSlop();
                    if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                        release(target);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    release(target);
                    break;
                default:
                    break;
            }
            // Returning false leaves the event to the view's own handling, so clicks and long
            // presses still fire.
            return false;
        }
    }

    /**
     * Compares the screen coordinates of two events against the touch slop on each axis; a
     * distance equal to the slop still counts as within it.
     */
    static boolean isTouchSlopExceeded(Context context, MotionEvent down, MotionEvent up) {
        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        return Math.abs(up.getRawX() - down.getRawX()) > slop
                || Math.abs(up.getRawY() - down.getRawY()) > slop;
    }
}
