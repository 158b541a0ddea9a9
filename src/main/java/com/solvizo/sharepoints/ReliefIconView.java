/*
 * Paints one drawable three times inside the largest centered square: a faint tinted copy moved
 * down, a translucent white copy moved up, then the glyph in the given color, or in its own colors
 * when that color is transparent. Inset and offsets scale with the square's side divided by 26.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Draws a drawable glyph over a soft shadow and a light highlight. */
final class ReliefIconView extends View {
    private final Drawable glyph;
    private final int color;

    ReliefIconView(Context context, int resId, int color) {
        super(context);
        // mutate keeps the color filters set while drawing from altering other users of the same
        // drawable resource.
        glyph = context.getDrawable(resId).mutate();
        this.color = color;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth(), getHeight());
        if (size <= 0) return;
        // A 52-pixel square gives scale 2, an inset of 2 and shifts of 1.3 pixels down and 0.8 up.
        float scale = size / 26f;
        int inset = Math.max(1, Math.round(scale));
        glyph.setBounds(inset, inset, size - inset, size - inset);
        canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        // Faint shadow layer, shifted downward.
        canvas.save();
        canvas.translate(0, .65f * scale);
        glyph.setColorFilter(Color.argb(52, Color.red(color), Color.green(color), Color.blue(color)),
            PorterDuff.Mode.SRC_IN);
        glyph.draw(canvas);
        canvas.restore();
        // White highlight layer, shifted upward.
        canvas.save();
        canvas.translate(0, -scale * .4f);
        glyph.setColorFilter(Color.argb(210, 255, 255, 255), PorterDuff.Mode.SRC_IN);
        glyph.draw(canvas);
        canvas.restore();
        if (color == Color.TRANSPARENT) glyph.clearColorFilter();
        else glyph.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        glyph.draw(canvas);
        canvas.restore();
    }
}
