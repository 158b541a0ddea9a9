/*
 * Holds the app's shared visual constants as static fields: spacing steps, corner radii and packed
 * colour ints built with android.graphics.Color. The colours form a general palette and a separate
 * warm palette for the auth screens. Some colours are aliases of others, so editing a base value
 * also changes the aliases that point to it. The private constructor stops anyone creating an
 * instance.
 */
package com.solvizo.sharepoints;

import android.graphics.Color;

final class AppTheme {
    /**
     * Spacing scale in steps of four, from S_1 = 4 up to S_5 = 20.
     */
    static final float S_1 = 4f;
    static final float S_2 = 8f;
    static final float S_3 = 12f;
    static final float S_4 = 16f;
    static final float S_5 = 20f;
    /**
     * Corner radii by element kind, growing from tags up to sheets; R_PILL at 999 is set far above
     * all the others.
     */
    static final float R_TAG = 8f;
    static final float R_FIELD = 12f;
    static final float R_BUTTON = 12f;
    static final float R_LIST = 14f;
    static final float R_CARD = 18f;
    static final float R_SHEET = 24f;
    static final float R_PILL = 999f;

    static final int BG = Color.rgb(246, 247, 249);
    static final int BG_DEEP = Color.rgb(238, 238, 242);
    static final int CARD = Color.rgb(255, 255, 255);
    static final int TEXT = Color.rgb(31, 31, 36);
    static final int MUTED = Color.rgb(102, 102, 112);
    static final int FAINT = Color.rgb(128, 134, 146);
    static final int BRAND = Color.rgb(225, 37, 27);
    static final int BRAND_DEEP = Color.rgb(196, 28, 20);
    static final int BRAND_SOFT = Color.rgb(255, 77, 64);
    static final int BRAND_TINT = Color.rgb(255, 241, 239);
    static final int BRAND_TINT_STRONG = Color.rgb(255, 229, 225);
    /**
     * LINK is an alias of BRAND, and TAB_ACTIVE is an alias of LINK, so changing BRAND also
     * recolours both. RED and CYAN only share values with BRAND and BRAND_SOFT, so they do not
     * follow edits to those.
     */
    static final int LINK = BRAND;
    static final int CYAN = Color.rgb(255, 77, 64);
    static final int BLUE = Color.rgb(64, 128, 255);
    static final int VIOLET = Color.rgb(140, 96, 255);
    static final int GREEN = Color.rgb(7, 193, 96);
    static final int ORANGE = Color.rgb(255, 102, 0);
    static final int RED = Color.rgb(225, 37, 27);
    /**
     * Color.argb takes alpha first, out of 255, so STROKE at 16 is a very faint dark overlay.
     */
    static final int STROKE = Color.argb(16, 31, 40, 58);
    static final int STROKE_STRONG = Color.argb(38, 17, 17, 26);
    static final int SHADOW = Color.argb(32, 36, 46, 65);
    static final int FIELD_BG = Color.rgb(247, 247, 249);
    static final int DIVIDER = Color.argb(20, 17, 17, 26);
    static final int TAB_ACTIVE = LINK;
    static final int TAB_IDLE = FAINT;
    static final int PROMO_BG = Color.rgb(255, 245, 243);
    static final int TOP_WASH = Color.rgb(255, 244, 242);
    /**
     * The auth palette is kept apart from the general one. AUTH_PAPER and AUTH_CARD are aliases of
     * AUTH_PAGE and AUTH_PANEL.
     */
    static final int AUTH_PAGE = Color.rgb(246, 232, 220);
    static final int AUTH_PANEL = Color.rgb(255, 248, 243);
    static final int AUTH_INSET = Color.rgb(248, 236, 226);
    static final int AUTH_INK = Color.rgb(42, 24, 16);
    static final int AUTH_INK_2 = Color.rgb(92, 58, 42);
    static final int AUTH_INK_3 = Color.rgb(122, 84, 64);
    static final int AUTH_HAIRLINE = Color.argb(20, 90, 40, 16);
    static final int AUTH_ACCENT = Color.rgb(236, 44, 8);
    /**
     * AUTH_SOFT reuses AUTH_ACCENT's RGB at alpha 32, making it a translucent tint of the accent.
     */
    static final int AUTH_SOFT = Color.argb(32, 236, 44, 8);
    static final int AUTH_PAPER = AUTH_PAGE;
    static final int AUTH_CARD = AUTH_PANEL;

    private AppTheme() {}
}
