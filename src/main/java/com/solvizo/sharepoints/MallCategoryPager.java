/*
 * Pages between two child views by moving them with translation rather than scrolling. A single
 * offset, clamped between zero and the page width, places page 0 at minus the offset and page 1
 * one page width to its right, so both stay visible during a drag. The touch handlers turn finger
 * movement into that offset once the gesture is judged horizontal. On release they pick a target
 * page from fling velocity or position and animate the offset there. Each change of offset also
 * blends the container height between the two measured page heights and recolors the dots, and
 * touches are ignored until mountPages has run with a positive width.
 */
package com.solvizo.sharepoints;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Horizontal two-page scroller. Follows the finger and snaps to a page; both pages
 * stay mounted while dragging, and the container height is interpolated between them.
 */
final class MallCategoryPager extends FrameLayout {
    /**
     * A slow release needs the offset past this share of the page width, as well as the halfway
     * check, to commit to page 1; see settleToPage.
     */
    private static final float PAGE_COMMIT_RATIO = 0.22f;
    /**
     * Fling threshold in pixels per second, matching computeCurrentVelocity(1000); a leftward
     * (negative) velocity at or beyond it goes to page 1, a rightward one to page 0.
     */
    private static final float FLING_VELOCITY = 520f;
    /**
     * Snap duration is twice the remaining distance in milliseconds, clamped to this range: 150 px
     * takes 300 ms, 50 px takes 200 ms, and a full 1000 px page takes 380 ms.
     */
    private static final int MIN_SNAP_MS = 200;
    private static final int MAX_SNAP_MS = 380;

    private final int touchSlop;
    private int pageWidth;
    /**
     * Current offset, always kept within 0..pageWidth by applyScrollPosition; 0 shows page 0 and
     * pageWidth shows page 1.
     */
    private int scrollX;
    /**
     * Page 0 or 1 that the last snap targeted; remounting and a tap without a drag both return the
     * offset to it.
     */
    private int settledPage;
    /**
     * Natural heights from measuring each page at the pager width with unbounded height; the
     * container height is blended between them.
     */
    private int page0Height;
    private int page1Height;

    /**
     * Stored even when mounting is skipped for a zero width, so onSizeChanged can mount once a
     * real width arrives.
     */
    private View page0Ref;
    private View page1Ref;
    private View[] dotViews;
    private boolean mounted;

    private float downX;
    private float downY;
    private int dragStartScrollX;
    private boolean horizontalDrag;
    private ValueAnimator pageAnimator;
    private VelocityTracker velocityTracker;

    MallCategoryPager(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipChildren(true);
        setClipToPadding(true);
    }

    /**
     * The width argument is used only before the view has a laid-out width, which otherwise wins.
     * The pages are removed and re-added on each call, so a second call after a resize re-measures
     * them and keeps the current settled page.
     */
    void mountPages(View page0, View page1, int width, View[] dots) {
        page0Ref = page0;
        page1Ref = page1;
        dotViews = dots;
        if (getWidth() > 0) {
            width = getWidth();
        }
        if (width <= 0) {
            return;
        }
        pageWidth = width;
        removeAllViews();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(page0, params);
        addView(page1, params);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Measuring here, before any layout pass, gives the heights that the first interpolated
        // height needs.
        page0.measure(widthSpec, unspecified);
        page1.measure(widthSpec, unspecified);
        page0Height = page0.getMeasuredHeight();
        page1Height = page1.getMeasuredHeight();
        mounted = true;
        applyScrollPosition(settledPage * pageWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width changes both the page offset and possibly the measured page heights, so both
        // pages are mounted again.
        if (w > 0 && w != oldw && page0Ref != null && page1Ref != null) {
            mountPages(page0Ref, page1Ref, w, dotViews);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mounted || pageWidth <= 0) {
            return false;
        }
        int action = event.getActionMasked();
        // Returning false on down lets children still receive taps; the gesture is taken only once
        // movement shows it is horizontal.
        if (action == MotionEvent.ACTION_DOWN) {
            initTouch(event);
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE && horizontalDrag) {
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // Horizontal means past touch slop and more than 1.15 times the vertical travel: dx 30
            // with dy 25 gives 30 > 28.75 and qualifies, while dy 27 gives 31.05 and does not.
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.15f) {
                horizontalDrag = true;
                // Keeps scrolling ancestors from taking the gesture back for the rest of the drag;
                // resetTouch releases this.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mounted || pageWidth <= 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            initTouch(event);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Same horizontal test as onInterceptTouchEvent, for gestures whose down reached this
            // handler directly.
            if (!horizontalDrag) {
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.15f) {
                    horizontalDrag = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            if (horizontalDrag) {
                // The offset follows the finger from where it stood at touch-down: moving left
                // makes delta negative and raises the offset toward page 1, and clamping stops it
                // at either end.
                int delta = Math.round(event.getX() - downX);
                applyScrollPosition(dragStartScrollX - delta);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (horizontalDrag) {
                velocityTracker.computeCurrentVelocity(1000);
                settleToPage(velocityTracker.getXVelocity());
            } else {
                // A tap or vertical gesture returns to the settled page, which also resumes a snap
                // that the touch-down cancelled.
                animateToPage(settledPage);
            }
            resetTouch();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Cancelling a running snap first freezes the offset, so dragStartScrollX captures the visible
     * position.
     */
    private void initTouch(MotionEvent event) {
        cancelAnimation();
        downX = event.getX();
        downY = event.getY();
        dragStartScrollX = scrollX;
        horizontalDrag = false;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(event);
    }

    private void resetTouch() {
        horizontalDrag = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        getParent().requestDisallowInterceptTouchEvent(false);
    }

    private void settleToPage(float velocityX) {
        int target;
        // Velocity decides first, then position. With width 1000 and a slow release, an offset of
        // 600 passes both the 220 and 500 checks and goes to page 1, while 400 falls back to page
        // 0.
        if (velocityX <= -FLING_VELOCITY) {
            target = 1;
        } else if (velocityX >= FLING_VELOCITY) {
            target = 0;
        } else if (scrollX >= pageWidth * 0.78f) {
            target = 1;
        } else if (scrollX > pageWidth * PAGE_COMMIT_RATIO && scrollX >= pageWidth / 2) {
            target = 1;
        } else {
            target = 0;
        }
        animateToPage(target);
    }

    private void animateToPage(int targetPage) {
        // Any target above 0 maps to page 1, and 0 or below maps to page 0.
        int to = targetPage <= 0 ? 0 : 1;
        int fromX = scrollX;
        int toX = to * pageWidth;
        // Already in place: commit at once, because no animator will run and call its end
        // callback.
        if (fromX == toX) {
            settledPage = to;
            applyScrollPosition(toX);
            return;
        }
        cancelAnimation();
        int duration = Math.min(MAX_SNAP_MS, Math.max(MIN_SNAP_MS, Math.abs(toX - fromX) * 2));
        pageAnimator = ValueAnimator.ofInt(fromX, toX);
        pageAnimator.setDuration(duration);
        pageAnimator.setInterpolator(new DecelerateInterpolator(1.8f));
        pageAnimator.addUpdateListener(animation -> applyScrollPosition((Integer) animation.getAnimatedValue()));
        pageAnimator.addListener(new AnimatorListenerAdapter() {
            // Set by cancel, which the animator follows with onAnimationEnd, so the end handler
            // knows not to jump to toX.
            private boolean cancelled;

            @Override
            public void onAnimationEnd(Animator animation) {
                // The page is committed only when the animation ends. A cancelled snap (a new
                // touch) stays where it stopped, so the drag starts from there.
                settledPage = to;
                pageAnimator = null;
                if (!cancelled) applyScrollPosition(toX);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                pageAnimator = null;
            }
        });
        pageAnimator.start();
    }

    private void cancelAnimation() {
        if (pageAnimator != null) {
            pageAnimator.cancel();
            pageAnimator = null;
        }
    }

    private int clampScroll(int value) {
        return Math.max(0, Math.min(pageWidth, value));
    }

    private void applyScrollPosition(int value) {
        scrollX = clampScroll(value);
        if (page0Ref != null) {
            // At offset 400 of 1000, page 0 sits at -400 and page 1 at 600.
            page0Ref.setTranslationX(-scrollX);
        }
        if (page1Ref != null) {
            page1Ref.setTranslationX(pageWidth - scrollX);
        }
        float fraction = pageWidth <= 0 ? 0f : scrollX / (float) pageWidth;
        applyInterpolatedHeight(fraction);
        // The indicator switches at the halfway point, before the snap finishes.
        updateDots(fraction >= 0.5f ? 1 : 0);
    }

    private void applyInterpolatedHeight(float fraction) {
        if (page0Height <= 0 || page1Height <= 0) {
            return;
        }
        // Linear blend: page heights 300 and 500 at fraction 0.25 give 350.
        int height = Math.round(page0Height + (page1Height - page0Height) * fraction);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Params are reassigned only when the value changes, because setLayoutParams requests a
        // new layout on every call during drag and animation frames.
        if (params != null && params.height != height) {
            params.height = height;
            setLayoutParams(params);
        }
    }

    private void updateDots(int page) {
        if (dotViews == null) {
            return;
        }
        for (int i = 0; i < dotViews.length; i++) {
            View dot = dotViews[i];
            if (dot != null) {
                // Each call gives every dot a new oval background, orange for the active index and
                // light gray for the others.
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(i == page ? AppTheme.ORANGE : Color.rgb(220, 220, 220));
                dot.setBackground(shape);
            }
        }
    }
}
