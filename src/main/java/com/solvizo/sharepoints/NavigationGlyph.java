/*
 * Turns a trailing arrow or chevron character in a TextView's text into a vector glyph drawn at
 * the end of the text. apply strips the character, sizes the glyph from the text size and sets it
 * as the end compound drawable. draw then strokes a chevron, plus a shaft for the two arrow
 * characters, on a 24-unit grid, mirrored for left-pointing symbols and coloured from the label's
 * current text colour on every draw.
 */
package com.solvizo.sharepoints;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Crisp vector back/expand affordance. Compound drawable keeps text hit target
 * intact.
 */
final class NavigationGlyph extends Drawable {
    private final TextView label;
    private final boolean left;
    private final boolean shaft;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int alpha = 255;

    private NavigationGlyph(TextView label, char symbol, int size) {
        this.label = label;
        this.size = size;
        // Left-pointing symbols flip the drawing horizontally.
        this.left = symbol == '<' || symbol == '‹' || symbol == '〈'
                || symbol == '❮' || symbol == '←';
        this.shaft = symbol == '→' || symbol == '←';
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        setBounds(0, 0, size, size);
    }

    static void apply(TextView view) {
        String text = view.getText().toString().trim();
        if (text.isEmpty()) return;
        char affordance = text.charAt(text.length() - 1);
        // Does nothing unless the last character of the trimmed, non-empty text is one of the ten
        // supported symbols.
        if (("<>‹›〈〉❮❯←→").indexOf(affordance) < 0) return;
        String label = text.substring(0, text.length() - 1).trim();
        float density = view.getResources().getDisplayMetrics().density;
        // The glyph is 1.12 times the text size, kept between 14 dp and 22 dp; at density 3 with
        // 42 px text, 47.04 lies between 42 and 66, so the glyph is 47 px.
        int glyphSize = Math.round(Math.max(14f * density, Math.min(22f * density, view.getTextSize() * 1.12f)));
        view.setText(label);
        view.setCompoundDrawablesRelative(null, null, new NavigationGlyph(view, affordance, glyphSize), null);
        view.setCompoundDrawablePadding(label.isEmpty() ? 0 : Math.round(4f * density));
        // With no label left, the glyph fills the view, so it is centred and given a content
        // description chosen by the same left-pointing set as the constructor.
        if (label.isEmpty()) {
            view.setGravity(Gravity.CENTER);
            view.setContentDescription(affordance == '<' || affordance == '‹' || affordance == '〈'
                    || affordance == '❮' || affordance == '←' ? "返回" : "展开");
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Maps the 24-unit grid onto the smaller side of the bounds, centred; a negative x scale
        // mirrors left glyphs, and the 2.2 stroke is in grid units, so it grows with the glyph.
        float scale = Math.min(bounds.width(), bounds.height()) / 24f;
        int saved = canvas.save();
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        canvas.scale(left ? -scale : scale, scale);
        paint.setColor(label.getCurrentTextColor());
        // The drawable alpha multiplies the text colour's alpha: 200 at drawable alpha 128 gives
        // 100.
        paint.setAlpha(Math.round(Color.alpha(label.getCurrentTextColor()) * alpha / 255f));
        paint.setStrokeWidth(2.2f);
        path.reset();
        path.moveTo(-4f, -7f);
        path.lineTo(4f, 0f);
        path.lineTo(-4f, 7f);
        if (shaft) {
            path.moveTo(-9f, 0f);
            path.lineTo(4f, 0f);
        }
        canvas.drawPath(path, paint);
        canvas.restoreToCount(saved);
    }

    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter); invalidateSelf();
    }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
