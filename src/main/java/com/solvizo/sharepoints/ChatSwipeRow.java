/*
 * Wraps one list row's content view so that swiping left slides it aside and reveals three
 * fixed-width action buttons behind it. Touch handling is split in two: onInterceptTouchEvent
 * watches gestures going to the content and takes over once a mostly horizontal move passes the
 * touch slop. onTouchEvent then drags the content, clamped between 0 and -maxSwipePx, and on
 * release snaps it open or closed by fling velocity or distance. The static openedRow records the
 * open row, so starting a drag on another row closes it, and tapping an action closes the row
 * before its callback runs.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ChatSwipeRow extends FrameLayout {
    interface Actions {
        void onPin();
        void onMarkUnread();
        void onDelete();
    }
    /**
     * Open row shared by every instance; set by snapTo on a nonzero target and cleared only when
     * that same row closes or snaps back to 0.
     */
    private static ChatSwipeRow openedRow;

    private final View content;
    private final int actionWidthPx;
    private final int maxSwipePx;
    private final int slop;
    private final LinearLayout actionsBar;
    private float downX;
    private float downY;
    private float startTransX;
    private float transX;
    private boolean dragging;
    private VelocityTracker velocityTracker;
    private final int minFlingVelocity;

    ChatSwipeRow(Context context, View content, int actionWidthDp, Actions actions) {
        super(context);
        this.content = content;
        actionWidthPx = dp(context, actionWidthDp);
        // The full reveal equals the three buttons' total width, e.g. 72dp at density 2 gives
        // 144px per button and a 432px reveal.
        maxSwipePx = actionWidthPx * 3;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        setClipChildren(true);

        actionsBar = new LinearLayout(context);
        // The bar stays hidden and out of accessibility until a drag or snap reveals it, so a
        // closed row exposes only its content.
        actionsBar.setVisibility(INVISIBLE);
        actionsBar.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        actionsBar.setOrientation(LinearLayout.HORIZONTAL);
        actionsBar.setGravity(Gravity.END);
        actionsBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Each button first closes the row and then calls the matching callback; with a null
        // Actions the buttons only close the row.
        actionsBar.addView(actionBtn("置顶", Color.rgb(116, 130, 150),
            v -> { close(true); if (actions != null) actions.onPin(); }));
        actionsBar.addView(actionBtn("标为未读", Color.rgb(205, 144, 65),
            v -> { close(true); if (actions != null) actions.onMarkUnread(); }));
        actionsBar.addView(actionBtn("删除", FriendsLightUi.ACCENT,
            v -> { close(true); if (actions != null) actions.onDelete(); }));
        // The bar is added before the content so it lies underneath; the content covers it until
        // translated left.
        addView(actionsBar);

        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // A clickable content view consumes ACTION_DOWN, so the rest of the gesture keeps passing
        // through onInterceptTouchEvent, where a swipe is detected.
        content.setClickable(true);
    }

    private TextView actionBtn(String text, int color, View.OnClickListener listener) {
        TextView b = new TextView(getContext());
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setTextSize(12);
        b.setContentDescription(text);
        // The label picks the icon key: 置顶 maps to pin, 删除 to delete, and anything else to notify;
        // a null drawable leaves the button text-only.
        Drawable icon = contextIcon(FriendsIcons.iconRes("置顶".equals(text) ? "pin"
            : "删除".equals(text) ? "delete" : "notify"));
        if (icon != null) {
            icon.setBounds(0, 0, dp(getContext(), 20), dp(getContext(), 20));
            icon.setTint(Color.WHITE);
            b.setCompoundDrawables(null, icon, null, null);
            b.setCompoundDrawablePadding(dp(getContext(), 5));
        }
        MotionKit.attachPress(b, 0.98f);
        b.setGravity(Gravity.CENTER);
        b.setBackgroundColor(color);
        b.setOnClickListener(listener);
        b.setLayoutParams(new LinearLayout.LayoutParams(actionWidthPx, LayoutParams.MATCH_PARENT));
        return b;
    }

    private Drawable contextIcon(int resId) {
        Drawable drawable = getContext().getDrawable(resId);
        // mutate() gives this button its own drawable state, so the white tint and bounds set in
        // actionBtn do not change other users of the same resource.
        return drawable == null ? null : drawable.mutate();
    }

    void close() { close(true); }

    private void close(boolean animated) {
        // The shared slot is cleared only if it still points here, so closing this row never
        // forgets a different open row.
        if (openedRow == this) openedRow = null;
        actionsBar.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        transX = 0;
        if (animated) {
            content.animate().cancel();
            // The bar is hidden only when the slide-back ends, so it stays visible behind the
            // content while it moves.
            content.animate().translationX(0).setDuration(MotionKit.scaled(getContext(), 180))
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> actionsBar.setVisibility(INVISIBLE)).start();
        } else {
            content.setTranslationX(0);
            actionsBar.setVisibility(INVISIBLE);
        }
    }

    private void snapTo(float target, boolean animated) {
        transX = target;
        // Any nonzero target shows the bar at once; a zero target hides it only in the end action,
        // after the content covers it again.
        if (target != 0) actionsBar.setVisibility(VISIBLE);
        actionsBar.setImportantForAccessibility(target == 0 ? IMPORTANT_FOR_ACCESSIBILITY_NO
            : IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        if (target == 0) {
            if (openedRow == this) openedRow = null;
        } else {
            openedRow = this;
        }
        if (animated) {
            content.animate().cancel();
            content.animate().translationX(target).setDuration(MotionKit.scaled(getContext(), 180))
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> { if (target == 0) actionsBar.setVisibility(INVISIBLE); })
                .start();
        } else {
            content.setTranslationX(target);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Closes without animation and frees the tracker, so a row detached mid-swipe ends closed
        // and no longer held in openedRow.
        close(false);
        content.animate().cancel();
        releaseVelocityTracker();
        super.onDetachedFromWindow();
    }

    private static int dp(Context context, float value) {
        // Rounds to the nearest pixel, e.g. 20dp at density 2.75 gives 55px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private void acquireVelocityTracker(MotionEvent event) {
        // Obtained on the first event of a gesture and recycled on up, cancel or detach.
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        acquireVelocityTracker(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                // A snap still running stops where it is, and the new gesture starts from there.
                content.animate().cancel();
                transX = content.getTranslationX();
                startTransX = transX;
                dragging = false;
                // On an open row, a touch past the content's shifted right edge (getWidth() +
                // transX) lands on the action bar and is left to the buttons. E.g. width 1080 and
                // transX -432 put the edge at 648, so x 800 reaches a button. A touch on the
                // content is taken so onTouchEvent can drag it or close it.
                if (transX != 0) {
                    if (event.getX() > getWidth() + transX) return false;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // A drag starts only when horizontal travel passes the slop and exceeds 1.2 times
                // the vertical travel, so vertical list scrolling keeps its gestures. E.g. with a
                // slop below 30, dx 30 and dy 20 qualifies (30 > 24), while dx 30 and dy 26 does
                // not.
                if (!dragging && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.2f) {
                    dragging = true;
                    actionsBar.setVisibility(VISIBLE);
                    // Keeps the parent list from taking the rest of the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    ChatSwipeRow openRow = openedRow;
                    if (openRow != null && openRow != this) openRow.close(true);
                    return true;
                }
                break;
            }
        }
        return dragging || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        acquireVelocityTracker(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startTransX = transX;
                // Claims the gesture only when the row is open, so the release can close it; a
                // closed row leaves a direct down unhandled.
                return transX != 0;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (!dragging) {
                    if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.2f) {
                        dragging = true;
                        actionsBar.setVisibility(VISIBLE);
                        getParent().requestDisallowInterceptTouchEvent(true);
                        ChatSwipeRow openRow = openedRow;
                        if (openRow != null && openRow != this) openRow.close(true);
                    } else {
                        // Below the drag threshold an open row keeps the gesture but does not
                        // move.
                        return transX != 0;
                    }
                }
                // Moves relative to where this gesture began, then clamps to [-maxSwipePx, 0] so
                // the content never shifts right or past the full reveal.
                float target = startTransX + dx;
                if (target > 0) target = 0;
                if (target < -maxSwipePx) target = -maxSwipePx;
                transX = target;
                content.setTranslationX(target);
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                float xVelocity = 0;
                if (velocityTracker != null) {
                    // Pixels per second; a negative value means a leftward fling.
                    velocityTracker.computeCurrentVelocity(1000);
                    xVelocity = velocityTracker.getXVelocity();
                }
                releaseVelocityTracker();
                // A cancel, or a release that never became a drag (such as a tap on an open row's
                // content), always closes the row.
                if (event.getActionMasked() != MotionEvent.ACTION_CANCEL
                    && dragging) {
                    // A fling faster than the minimum decides the result; otherwise the row opens
                    // only if dragged past 35 percent of the reveal. E.g. with maxSwipePx 432 the
                    // threshold is -151.2, so a release at -200 opens fully and one at -100
                    // closes.
                    if (xVelocity < -minFlingVelocity) {
                        snapTo(-maxSwipePx, true);
                    } else if (xVelocity > minFlingVelocity) {
                        snapTo(0, true);
                    } else {
                        float target = transX < -maxSwipePx * 0.35f ? -maxSwipePx : 0;
                        snapTo(target, true);
                    }
                } else {
                    snapTo(0, true);
                }
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
