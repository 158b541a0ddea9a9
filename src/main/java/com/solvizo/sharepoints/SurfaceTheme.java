/*
 * Resolves the user's chosen background surface and paints it. The surface name is read from the
 * private share-points preferences under uiSurface, defaulting to plain. label and color map a
 * name to a display name and a base colour, falling back for any unrecognised name. backdrop wraps
 * a name in a Drawable that paints either a cached paper bitmap for invite, or a diagonal gradient
 * with a glow, rings and a dot grid added for atelier.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class SurfaceTheme {
    static final int INVITE_PAPER = 0xFFF7F0EA;

    static String current(Context context) {
        return context.getSharedPreferences("share-points", Context.MODE_PRIVATE)
                .getString("uiSurface", "plain");
    }

    static String label(String surface) {
        if ("atelier".equals(surface)) return "青屿流金";
        if ("warm".equals(surface)) return "暖杏";
        return "浅灰";
    }

    static int color(String surface) {
        if ("atelier".equals(surface)) return 0xFFE9F1ED;
        if ("warm".equals(surface)) return 0xFFFFF3E7;
        return AppTheme.BG;
    }

    static Drawable backdrop(String surface) {
        return new Backdrop(surface);
    }

    private static final class Backdrop extends Drawable {
        final String surface;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Cached render of the invite paper, built lazily in draw and cleared whenever the bounds
         * change.
         */
        Bitmap invitePaper;

        Backdrop(String surface) { this.surface = surface; }

        @Override protected void onBoundsChange(Rect bounds) { invitePaper = null; }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width(), h = b.height();
            // Zero-sized bounds draw nothing; the bitmap sizing below also relies on w being
            // positive.
            if (w <= 0 || h <= 0) return;
            canvas.save();
            // Shifts the origin so all drawing uses 0..w and 0..h; each return path restores the
            // canvas.
            canvas.translate(b.left, b.top);

            if ("invite".equals(surface)) {
                if (invitePaper == null) {
                    // Caps the cached bitmap at 720px wide while keeping the aspect ratio, then
                    // stretches it with filtering. For example, 1440x3000 bounds give a 720x1500
                    // bitmap, while narrower bounds render at full size.
                    float scale = Math.min(1f, 720f / w);
                    int bw = Math.max(1, Math.round(w * scale));
                    int bh = Math.max(1, Math.round(h * scale));
                    invitePaper = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
                    InviteStyle.paper(new Canvas(invitePaper), new Paint(Paint.ANTI_ALIAS_FLAG), bw, bh);
                }
                // Clears any shader left from a gradient draw so the bitmap is drawn as is.
                paint.setShader(null);
                paint.setFilterBitmap(true);
                canvas.drawBitmap(invitePaper, null, new RectF(0, 0, w, h), paint);
                canvas.restore();
                return;
            }

            boolean invite = "invite".equals(surface);
            boolean atelier = "atelier".equals(surface);
            boolean warm = "warm".equals(surface);
            int base = invite ? INVITE_PAPER : color(surface);
            int top = base;
            int bottom = invite ? 0xFF102E30
                : atelier ? 0xFFF8F4E9
                : warm ? 0xFFFFFAF4 : AppTheme.BG;
            // Diagonal gradient ending at (0.7w, h). Beyond that point the end colour is clamped.
            // Full alpha first, since the dots below leave theirs on the paint.
            paint.setAlpha(255);
            paint.setShader(new LinearGradient(0, 0, w * .7f, h, top, bottom, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
            if (invite || atelier) {
                // Soft glow centred near the top-right corner, fading to fully transparent over a
                // radius of 0.85w.
                paint.setShader(new RadialGradient(w * .94f, h * .10f, w * .85f,
                        invite ? 0x284F9F87 : 0x36DBC797, 0x00DBC797, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, h, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                // The stroke is at least 1px and grows with the width.
                paint.setStrokeWidth(Math.max(1, w / 650f));
                paint.setColor(invite ? 0x16E2C38A : 0x24A38651);
                // Five rings share a centre just past the right edge, with radii from 0.46w to
                // 0.66w in steps of 0.05w, so only their left arcs show.
                for (int i = 0; i < 5; i++)
                    canvas.drawCircle(w * 1.04f, h * .15f, w * (.46f + i * .05f), paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(invite ? 0x0BFFFFFF : 0x0D9A865B);
                float spacing = Math.max(11, w / 29f);
                // Dots sit on a grid with spacing of at least 11px, and odd rows shift right by
                // 3px. With w=1080 the spacing is about 37.2, so the row at y=44.2 has index 1 and
                // is offset.
                for (float y = 7; y < h; y += spacing)
                    for (float x = 7; x < w; x += spacing)
                        canvas.drawCircle(x + (((int) (y / spacing)) % 2) * 3, y, .65f, paint);
            }
            canvas.restore();
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
