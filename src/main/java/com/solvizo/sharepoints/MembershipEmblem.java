/*
 * Paints a level crest on a 64-unit square grid, scaled to the smaller side of its bounds and
 * centred. The code's first letter picks the centre glyph. ValueTypography.levelNo and palette
 * pick the colours and add ornaments as the level rises: wings from 3, a sparkle from 5, a ring of
 * rays from 7, and one dot per level. The card builders in MembershipCards show it through an
 * ImageView.
 */
package com.solvizo.sharepoints;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Vector crest for a level code; V codes are shopping levels, other codes ad levels. */
final class MembershipEmblem extends Drawable {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final boolean shopping;
    private final String code;

    /**
     * A code starting with "V" draws the bag glyph; any other code, P levels included, draws the
     * arrow. A null code throws here.
     */
    MembershipEmblem(String code) { this.code = code; this.shopping = code.startsWith("V"); }

    /**
     * Takes flat x,y pairs in grid units and closes the polygon; it needs an even number of
     * values.
     */
    private Path path(float... xy) {
        Path path = new Path();
        path.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) path.lineTo(xy[i], xy[i + 1]);
        path.close();
        return path;
    }

    /**
     * Setting white first gives the paint full opacity, so the diagonal two-colour shader draws at
     * its own alpha.
     */
    private void fill(Canvas canvas, Path path, int top, int bottom) {
        p.setColor(Color.WHITE);
        p.setShader(new LinearGradient(12, 8, 50, 57, top, bottom, Shader.TileMode.CLAMP));
        canvas.drawPath(path, p);
        p.setShader(null);
    }

    @Override public void draw(Canvas canvas) {
        int save = canvas.save();
        Rect b = getBounds();
        // E.g. bounds of 116×90px give unit 90/64 ≈ 1.406. The translate puts grid point 32,32 at
        // the bounds' centre, so the crest stays square.
        float unit = Math.min(b.width(), b.height()) / 64f;
        canvas.translate(b.centerX() - 32f * unit, b.centerY() - 32f * unit);
        canvas.scale(unit, unit);
        int[] metal = ValueTypography.palette(code);
        // Levels 4 and up get a gold rim and lower ones a silver-blue rim. rim also tints the
        // glyph gradient, the wings and the dots.
        int rim = ValueTypography.levelNo(code) >= 4 ? 0xFFE8BA68 : 0xFFB8C8DC;

        p.setColor(0x16000000);
        canvas.drawOval(12, 53, 52, 59, p);
        Path hexagon = path(32, 5, 53, 14, 50, 38, 43, 49, 32, 56, 21, 49, 14, 38, 11, 14);
        fill(canvas, hexagon, 0xFFFDF6DE, rim);
        Path shield = path(32, 10, 48, 17, 45, 36, 39, 45, 32, 50, 25, 45, 19, 36, 16, 17);
        fill(canvas, shield, metal[0], metal[2]);
        // Light inner facet on the right half of the shield.
        p.setColor(0x22FFFFFF);
        canvas.drawPath(path(32, 10, 48, 17, 32, 50), p);

        if (shopping) {
            // Shopping bag with a base bar.
            Path bag = path(21, 25, 26, 29, 32, 19, 38, 29, 43, 25, 40, 38, 24, 38);
            fill(canvas, bag, 0xFFFFFFF0, rim);
            p.setColor(0xFFFDF0C7);
            canvas.drawRoundRect(24, 40, 40, 43, 1.5f, 1.5f, p);
        } else {
            Path arrow = path(32, 19, 42, 29, 32, 41, 22, 29);
            fill(canvas, arrow, 0xFFF7FFFF, rim);
            p.setColor(0x77FFFFFF);
            canvas.drawPath(path(32, 19, 42, 29, 32, 29), p);
        }
        p.setColor(0xCCFFFFFF);
        canvas.drawCircle(20, 16, 1.3f, p);
        canvas.drawCircle(32, 13, 0.8f, p);

        int level = ValueTypography.levelNo(code);
        if (level >= 5) {
            p.setColor(0xFFF6D38B);
            canvas.drawPath(path(54, 5, 55.5f, 9, 59, 10, 55.5f, 11.5f, 54, 15,
                52.5f, 11.5f, 49, 10, 52.5f, 9), p);
        }
        if (level >= 3) {
            p.setColor(rim);
            // One wing pair per level above 2, capped at six. Level 3 draws one pair at y=45;
            // level 8 and above draw six, stepping up to y=20. Each oval is tilted 32 degrees, the
            // opposite way on each side.
            for (int i = 0; i < Math.min(6, level - 2); i++) {
                float y = 45 - i * 5;
                canvas.save();
                canvas.rotate(-32, 9, y);
                canvas.drawOval(5, y - 2, 13, y + 1, p);
                canvas.restore();
                canvas.save();
                canvas.rotate(32, 55, y);
                canvas.drawOval(51, y - 2, 59, y + 1, p);
                canvas.restore();
            }
        }
        if (level >= 7) {
            p.setColor(metal[2]);
            // Draws min(12, level) small diamonds spaced evenly around (32,30). Level 7 gives
            // seven rays about 51.4 degrees apart.
            for (int i = 0; i < Math.min(12, level); i++) {
                canvas.save();
                canvas.rotate(i * 360f / Math.min(12, level), 32, 30);
                canvas.drawPath(path(31, 1, 32, -2, 33, 1, 32, 4), p);
                canvas.restore();
            }
        }

        // One dot per level (up to ten) along the bottom edge.
        p.setColor(rim);
        int stars = Math.min(10, level);
        for (int i = 0; i < stars; i++) {
            // Centres the row on x=32 with 3.8-unit spacing, so for level 4 the dots fall at x
            // 26.3, 30.1, 33.9 and 37.7. A levelNo of 0 or below draws none.
            float sx = 32 + (i - (stars - 1) / 2f) * 3.8f;
            canvas.drawCircle(sx, 59, 1.1f, p);
        }
        canvas.restoreToCount(save);
    }

    @Override public void setAlpha(int alpha) { p.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { p.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
