/*
 * Small styling helper over NativeDesign for the personal page. It renames theme colors and builds
 * cards, rounded backgrounds, tight labels and clickable icon chips. The chip's label doubles as
 * the MineIcons lookup key, and the chip's layout depends on screen width and font scale.
 */
package com.solvizo.sharepoints;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MineLightUi {
    static final int PAGE = AppTheme.BG;
    static final int INK = AppTheme.TEXT;
    static final int MUTED = AppTheme.MUTED;
    static final int ACCENT = AppTheme.BRAND;
    static final int SOFT = AppTheme.BRAND_TINT;

    private final NativeDesign ui;

    MineLightUi(NativeDesign ui) {
        this.ui = ui;
    }

    int dp(float value) {
        return ui.dp(value);
    }

    LinearLayout card() {
        LinearLayout card = ui.vertical();
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackground(ui.shadowBg(18f, AppTheme.CARD, 1, Color.rgb(234, 237, 241), 0.5f));
        return card;
    }

    GradientDrawable round(int color, float radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        return shape;
    }

    TextView label(String text, int color, float size, boolean bold) {
        TextView view = ui.text(text, color, size, bold);
        // Drops the font's extra top and bottom padding, so the text sits flush inside the chip's
        // own padding.
        view.setIncludeFontPadding(false);
        return view;
    }

    View chip(String text, View.OnClickListener click) {
        TextView chip = label(text, Color.rgb(65, 74, 88), 13f, true);
        // Narrow screens or large fonts stack the icon above the label instead of inline.
        boolean compact = ui.screenWidthDp() < 360
                || chip.getResources().getConfiguration().fontScale > 1.05f;
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        // Compact layout wraps the label in a vertical block with a 19 dp icon above it, and the
        // click goes on the whole block. For example, a 320 dp screen, or a 1.1 font scale on any
        // screen, takes this branch.
        if (compact) {
            LinearLayout block = ui.vertical();
            block.setGravity(Gravity.CENTER);
            block.setPadding(dp(8), dp(8), dp(8), dp(8));
            block.setBackground(round(Color.rgb(246, 248, 251), 12));
            block.addView(
                    MineIcons.icon(chip.getContext(), text),
                    new LinearLayout.LayoutParams(dp(19), dp(19))
            );
            LinearLayout.LayoutParams labelParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = dp(5);
            block.addView(chip, labelParams);
            ui.bindClick(block, click);
            return block;
        }
        chip.setPadding(dp(8), dp(8), dp(8), dp(8));
        chip.setBackground(round(Color.rgb(246, 248, 251), 12));
        // Otherwise a 17 dp icon is placed inline before the label's text, which label() has
        // already set.
        MineIcons.decorate(chip, text, 17);
        ui.bindClick(chip, click);
        return chip;
    }

    LinearLayout.LayoutParams weight() {
        // Zero width with weight 1 gives each child using these params an equal share of a
        // horizontal row.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }
}
