/*
 * Draws a voice-message icon as a filled dot with up to three concentric 90° arcs, with the layout
 * mirrored by fromMe. While animating, a main-looper handler re-runs animTick every 280 ms,
 * cycling animPhase through 0, 1, 2 so that one, two, then three arcs show. When animation is off,
 * all three arcs are drawn. setAnimating ignores a repeated value and removes pending ticks before
 * posting a new one, so one tick chain runs at a time.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * 聊天域语音条：播放中逐条绘制同心弧，静止时显示源点与全部三条弧。
 */
public class VoicePlayIconView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int color = 0xFF333333;
    private boolean animating;
    private boolean fromMe;
    private int animPhase;

    private final Runnable animTick = new Runnable() {
        @Override
        public void run() {
            if (!animating) return;
            // Cycles 0 → 1 → 2 → 0; onDraw turns this into 1, 2 or 3 visible arcs.
            animPhase = (animPhase + 1) % 3;
            invalidate();
            handler.postDelayed(this, 280);
        }
    };

    public VoicePlayIconView(Context context) {
        super(context);
        init();
    }

    public VoicePlayIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setIconColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setFromMe(boolean fromMe) {
        this.fromMe = fromMe;
        invalidate();
    }

    public void setAnimating(boolean animating) {
        // Calling with the current value does nothing, so a second setAnimating(true) does not
        // reset the phase.
        if (this.animating == animating) return;
        this.animating = animating;
        handler.removeCallbacks(animTick);
        if (animating) {
            animPhase = 0;
            handler.post(animTick);
        } else {
            // Only the animating flag decides the arc count, so this phase value does not change
            // the three arcs drawn.
            animPhase = 2;
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ticking stops here and animating is reset, so setAnimating(true) after reattach restarts
        // the ticks.
        handler.removeCallbacks(animTick);
        animating = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) return;

        paint.setColor(color);
        // The stroke is 9% of the height with a floor of 1.8px; for example, h = 40 gives 3.6.
        float sw = Math.max(1.8f, h * 0.09f);
        paint.setStrokeWidth(sw);

        float cx;
        float cy = h * 0.5f;
        float dotR = h * 0.1f;
        // At h = 40 the dot radius is 4 and the arc radii are 7.2, 12.8 and 18.4, because the
        // third arc uses 0.28h rather than two gaps.
        float arcRStart = dotR + h * 0.08f;
        float arcGap = h * 0.14f;

        // The dot sits 1dp inside the right edge for the user's own messages and 1dp inside the
        // left edge otherwise.
        if (fromMe) cx = w - dotR - dp(1);
        else cx = dotR + dp(1);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, dotR, paint);
        paint.setStyle(Paint.Style.STROKE);

        float[] arcRadii = {
                arcRStart,
                arcRStart + arcGap,
                arcRStart + h * 0.28f
        };

        int visibleArcs = animating ? (animPhase + 1) : 3;
        for (int i = 0; i < 3; i++) {
            if (i >= visibleArcs) continue;
            float r = arcRadii[i];
            arcRect.set(cx - r, cy - r, cx + r, cy + r);
            // 他人：扇口向右；我方：扇口向左
            if (fromMe) {
                // Angles run clockwise from the positive x axis, so 135° to 225° covers the left
                // side and −45° to 45° covers the right side.
                canvas.drawArc(arcRect, 135, 90, false, paint);
            } else {
                canvas.drawArc(arcRect, -45, 90, false, paint);
            }
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
