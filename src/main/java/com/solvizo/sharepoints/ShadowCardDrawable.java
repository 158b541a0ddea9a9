/*
 * Paints a card in three passes: stacked translucent rounded rectangles under the card for the
 * shadow, then the fill, then an optional stroke. The pressed flag, flipped through setPressed,
 * makes the fill 6% darker. One Paint and one RectF are reused across draws, so draw resets both
 * before it uses them.
 */
package com.solvizo.sharepoints;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** A rounded card: a soft shadow below, the fill, and a hairline stroke; pressed darkens the fill. */
final class ShadowCardDrawable extends Drawable {
    private final float radius;
    private final int shadow;
    private final int fill;
    private final int stroke;
    private final int strokeWidth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private boolean pressed;

    /** Radius, shadow depth and stroke width are pixels; level scales the shadow's strength. */
    ShadowCardDrawable(float radius, int shadow, int fill, int level, int stroke, int strokeWidth) {
        this.radius = radius;
        // A level of zero or below counts as 1, e.g. shadow 2 at level 3 gives a 6 px shadow.
        this.shadow = shadow * Math.max(1, level);
        this.fill = fill;
        this.stroke = stroke;
        this.strokeWidth = strokeWidth;
    }

    float cornerRadius() {
        return radius;
    }

    void setPressed(boolean pressed) {
        // An unchanged state returns early, so repeated calls trigger no redraw.
        if (this.pressed == pressed) return;
        this.pressed = pressed;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The card is shortened by the shadow depth, so the lowest shadow layer, offset by that
        // depth, ends at the bottom of the bounds.
        box.set(bounds.left, bounds.top, bounds.right, bounds.bottom - shadow);
        paint.setStyle(Paint.Style.FILL);
        for (int i = shadow; i > 0; i--) {
            // Alpha grows as the offset shrinks: with shadow 4, 0x18 / 4 is 6, so the layer at
            // offset 4 gets alpha 6 and the one at offset 1 gets 24.
            paint.setColor(AppTheme.SHADOW & 0x00FFFFFF | (0x18 / shadow * (shadow - i + 1)) << 24);
            canvas.drawRoundRect(box.left, box.top + i, box.right, box.bottom + i, radius, radius, paint);
        }
        paint.setColor(pressed ? blend(fill) : fill);
        canvas.drawRoundRect(box, radius, radius, paint);
        if (strokeWidth > 0 && stroke != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(stroke);
            // Insetting by half the stroke width keeps the whole stroke inside the card; this
            // changes box, which the next draw resets.
            float inset = strokeWidth / 2f;
            box.inset(inset, inset);
            canvas.drawRoundRect(box, radius, radius, paint);
        }
    }

    private static int blend(int color) {
        // Each channel is scaled by 94/100 and the alpha is kept, e.g. 200 becomes 188.
        int r = (color >> 16 & 0xFF) * 94 / 100, g = (color >> 8 & 0xFF) * 94 / 100, b = (color & 0xFF) * 94 / 100;
        return color & 0xFF000000 | r << 16 | g << 8 | b;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
