/*
 * Picks four theme colors based on SurfaceTheme.current: "atelier" and "warm" each get their own
 * set, and any other value gets the third set. surface() builds a diagonal gradient from white to
 * paper, with the given corner radius and a 1 px border in the line color.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

final class FriendsPalette {
    final int paper;
    final int tint;
    final int line;
    final int accent;

    FriendsPalette(Context context) {
        String theme = SurfaceTheme.current(context);
        boolean atelier = "atelier".equals(theme);
        boolean warm = "warm".equals(theme);
        accent = atelier ? 0xFF285E52 : warm ? 0xFF9F4B30 : 0xFFB83E30;
        tint = atelier ? 0xFFE5F0E9 : warm ? 0xFFFFEDDD : 0xFFFFEDE8;
        paper = atelier ? 0xFFF5F8F3 : warm ? 0xFFFFF9F2 : 0xFFFAF8F5;
        line = atelier ? 0xFFDCE7DD : warm ? 0xFFECDDD0 : 0xFFECE3DC;
    }

    GradientDrawable surface(float radius) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{0xFFFFFFFF, paper});
        drawable.setCornerRadius(radius);
        drawable.setStroke(1, line);
        return drawable;
    }
}
