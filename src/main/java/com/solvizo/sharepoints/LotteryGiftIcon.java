/*
 * Shows a decorative gift box. If artwork has been loaded into a child image, that image fills the
 * frame. Otherwise a vector gift box with a bow, a medallion and sparkles is drawn on a 160 by 140
 * design grid, scaled to fit and centred. A pulsing scale animation runs only while motion is
 * enabled, the view is attached, focused, shown and partly on screen, and reduced motion is off. A
 * pre-draw listener re-checks these conditions before every frame, and attach, focus and detach
 * callbacks do the same, so the pulse starts and stops without the caller polling.
 */
package com.solvizo.sharepoints;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class LotteryGiftIcon extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect visible = new Rect();
    /**
     * Returning true lets each frame draw. Re-checking here is what stops the pulse once the icon
     * scrolls fully off screen.
     */
    private final ViewTreeObserver.OnPreDrawListener visibility = () -> {
        updateMotion();
        return true;
    };
    private ValueAnimator animator;
    /**
     * Holds the caller's request only. Whether the animator actually runs also depends on the
     * window and visibility checks in updateMotion.
     */
    private boolean motionEnabled;

    LotteryGiftIcon(Context context) {
        super(context);
        // FrameLayout skips onDraw by default, so without this the vector fallback would never
        // paint.
        setWillNotDraw(false);
        setTag("lottery_gift_icon");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setCustomArtwork(String emoji) {
        // Null or blank input keeps the drawn fallback and adds no child.
        if (emoji == null || emoji.trim().isEmpty()) return;
        NativeDesign.ProductImageView image = new NativeDesign.ProductImageView(getContext(), "抽奖礼盒");
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("抽奖礼盒");
        image.load(emoji);
        // Once this child's image has a drawable, onDraw stops painting the vector art beneath it.
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    void setMotionEnabled(boolean enabled) {
        motionEnabled = enabled;
        updateMotion();
    }

    boolean motionRunning() {
        return animator != null && animator.isRunning();
    }

    private void updateMotion() {
        // getGlobalVisibleRect returns false when the view is entirely clipped or off screen, so a
        // hidden icon counts as inactive even if it is still attached.
        boolean active = motionEnabled && isAttachedToWindow() && hasWindowFocus() && isShown()
                && getGlobalVisibleRect(visible) && !MotionKit.reduced(getContext());
        // While active with an animator already present, nothing happens, so the per-frame calls
        // from the pre-draw listener never restart the pulse.
        if (active && animator == null) {
            // Scale swings between 0.94 and 1.04 over 1250 ms and then reverses, so one
            // grow-and-shrink cycle takes 2500 ms.
            animator = ValueAnimator.ofFloat(0.94F, 1.04F);
            animator.setDuration(1250L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(current -> {
                float scale = (Float) current.getAnimatedValue();
                setScaleX(scale);
                setScaleY(scale);
            });
            animator.start();
        } else if (!active) {
            stopMotion();
        }
    }

    private void stopMotion() {
        if (animator != null) {
            animator.cancel();
            // The update listener is dropped and the scale is reset to 1, so a stopped icon is not
            // frozen mid-pulse.
            animator.removeAllUpdateListeners();
            animator = null;
        }
        setScaleX(1F);
        setScaleY(1F);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The same listener instance is removed in onDetachedFromWindow, while the observer is
        // still reachable.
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

    private void solid(int color) {
        paint.setShader(null);
        paint.setColor(color);
    }

    private void shade(float left, float top, float right, float bottom, int... colors) {
        // Paint alpha multiplies the shader's colours, so an opaque white colour keeps a leftover
        // translucent colour from dimming the gradient.
        paint.setColor(Color.WHITE);
        paint.setShader(new LinearGradient(left, top, right, bottom, colors, null, Shader.TileMode.CLAMP));
    }

    /**
     * Takes x,y pairs and closes the polygon. At least one pair is required, and the count must be
     * even because each step reads two values.
     */
    private Path shape(float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int index = 2; index < points.length; index += 2) path.lineTo(points[index], points[index + 1]);
        path.close();
        return path;
    }

    private void star(Canvas canvas, float x, float y, float radius) {
        solid(0xFFFFC355);
        // For radius 6 the notch is 1.68. Eight points alternate between tips on the axes and
        // inner notch corners, giving a four-pointed sparkle.
        float notch = radius * 0.28F;
        canvas.drawPath(shape(x, y - radius, x + notch, y - notch, x + radius, y, x + notch, y + notch,
                x, y + radius, x - notch, y + notch, x - radius, y, x - notch, y - notch), paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When the first child is an image with a drawable, that image covers the frame and the
        // vector art is skipped.
        if (getChildCount() > 0 && ((ImageView) getChildAt(0)).getDrawable() != null) return;
        canvas.save();
        // The uniform scale keeps the 160x140 aspect. For a 320x140 view, the scale is min(2, 1) =
        // 1 and x is shifted by 80, so the art is centred at natural size.
        float scale = Math.min(getWidth() / 160F, getHeight() / 140F);
        canvas.translate((getWidth() - 160F * scale) / 2F, (getHeight() - 140F * scale) / 2F);
        canvas.scale(scale, scale);
        paint.setShader(new RadialGradient(80, 79, 67, new int[] {0xFFFFE8B6, 0x00FFF5E1},
                null, Shader.TileMode.CLAMP));
        canvas.drawCircle(80, 79, 67, paint);

        // Two flat translucent ellipses form the ground shadow. Later shapes paint over earlier
        // ones, so the drawing order sets the layering.
        solid(0x18B44C17); canvas.drawOval(29, 122, 133, 134, paint);
        solid(0x14B44C17); canvas.drawOval(40, 125, 123, 131, paint);
        // Front face, then the darker right side panel.
        shade(34, 64, 110, 123, 0xFFFF7953, 0xFFF4412B, 0xFFD32119);
        canvas.drawRoundRect(34, 59, 119, 124, 9, 9, paint);
        shade(117, 64, 133, 122, 0xFFDE3320, 0xFFB91A15);
        canvas.drawPath(shape(111, 65, 129, 57, 129, 113, 119, 124, 111, 124), paint);

        // Shadow band just under the lid, fading downward to transparent.
        shade(40, 67, 40, 80, 0xFFB61D16, 0x00B61D16);
        canvas.drawRect(35, 65, 112, 79, paint);
        // Vertical ribbon down the front, with a thin highlight stripe.
        shade(69, 74, 90, 77, 0xFFFFD269, 0xFFFFF0B0, 0xFFFFC54B, 0xFFE69920);
        canvas.drawRect(69, 70, 91, 124, paint);
        solid(0x66FFF5D0); canvas.drawRect(72, 76, 74, 121, paint);

        // Lid front, right end, top face, ribbon across the lid and a highlight, drawn over the
        // box body.
        shade(30, 48, 111, 71, 0xFFFFA56D, 0xFFFF6545, 0xFFF03E27);
        canvas.drawRoundRect(28, 48, 116, 72, 6, 6, paint);
        shade(113, 47, 131, 72, 0xFFFF7E46, 0xFFD72B1B);
        canvas.drawPath(shape(113, 49, 130, 43, 132, 64, 116, 72), paint);
        shade(40, 43, 87, 56, 0xFFFFBC79, 0xFFFF7651);
        canvas.drawPath(shape(29, 49, 46, 41, 130, 43, 113, 50), paint);
        shade(68, 46, 91, 68, 0xFFFFF4BE, 0xFFFFD162, 0xFFF4AD2F);
        canvas.drawRoundRect(68, 47, 91, 72, 2, 2, paint);
        solid(0x99FFF3D3); canvas.drawRoundRect(33, 51, 63, 54, 1.5F, 1.5F, paint);

        // The two bow loops and their darker inner folds are drawn before the knot, so the knot
        // covers where they meet.
        Path bow = new Path();
        bow.moveTo(80, 43); bow.cubicTo(47, 51, 31, 24, 47, 15); bow.cubicTo(62, 5, 80, 29, 82, 39); bow.close();
        shade(44, 14, 80, 46, 0xFFFFF1A7, 0xFFFFCF5D, 0xFFE89A26);
        canvas.drawPath(bow, paint);
        Path leftTail = new Path();
        leftTail.moveTo(74, 40); leftTail.cubicTo(58, 37, 46, 27, 49, 23); leftTail.cubicTo(52, 17, 67, 28, 74, 40); leftTail.close();
        shade(54, 23, 74, 41, 0xFFDD8421, 0xFFFFCA59);
        canvas.drawPath(leftTail, paint);
        Path rightTail = new Path();
        rightTail.moveTo(79, 41); rightTail.cubicTo(80, 25, 107, 5, 119, 19); rightTail.cubicTo(131, 37, 101, 51, 80, 44); rightTail.close();
        shade(99, 13, 105, 48, 0xFFFFEDAB, 0xFFFFC951, 0xFFEBA128);
        canvas.drawPath(rightTail, paint);
        Path innerTail = new Path();
        innerTail.moveTo(88, 40); innerTail.cubicTo(97, 26, 112, 19, 113, 25); innerTail.cubicTo(116, 32, 100, 40, 88, 40);
        innerTail.close();
        shade(104, 25, 96, 42, 0xFFD68620, 0xFFFFD474);
        canvas.drawPath(innerTail, paint);

        // Ribbon tails hanging from the knot.
        shade(65, 45, 69, 76, 0xFFFFEB99, 0xFFF2AB32);
        canvas.drawPath(shape(75, 42, 83, 46, 64, 77, 59, 65, 48, 66), paint);
        shade(88, 41, 108, 65, 0xFFFFF0AB, 0xFFFFBD43);
        canvas.drawPath(shape(81, 44, 90, 40, 111, 65, 100, 64, 97, 73), paint);
        shade(75, 32, 87, 48, 0xFFFFF1AC, 0xFFFFC64C, 0xFFEEA52C);
        canvas.drawRoundRect(73, 32, 91, 49, 7, 7, paint);
        solid(0x88FFF9D9); canvas.drawRoundRect(77, 35, 80, 43, 1.5F, 1.5F, paint);

        // Medallion on the front face: a soft shadow circle, a gradient disc and a star.
        solid(0x33A91910); canvas.drawCircle(104, 99, 8, paint);
        shade(99, 92, 108, 106, 0xFFFFE394, 0xFFF6B644);
        canvas.drawCircle(104, 98, 7, paint);
        solid(0xFFFFF1B2);
        canvas.drawPath(shape(104, 93, 106, 97, 109, 98, 106, 100, 104, 103, 102, 100, 99, 98, 102, 97), paint);

        // Three sparkles and two dots scattered around the box.
        star(canvas, 23, 38, 6); star(canvas, 137, 83, 7); star(canvas, 128, 22, 4);
        solid(0xFFFFC560); canvas.drawCircle(24, 96, 2.5F, paint); canvas.drawCircle(139, 54, 2, paint);
        canvas.restore();
        // Drops the last gradient so the next onDraw starts from a plain paint.
        paint.setShader(null);
    }
}
