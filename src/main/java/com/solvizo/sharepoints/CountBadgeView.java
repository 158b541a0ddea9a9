/*
 * A badge showing a count in white text, capped at 99+ with negatives shown as 0, on a rounded
 * brand-colored background with a white outline. onMeasure widens it to at least its own height,
 * so one digit renders as a circle and longer text as a pill.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

final class CountBadgeView extends TextView {
    CountBadgeView(Context context, int count) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        setText(count > 99 ? "99+" : String.valueOf(Math.max(0, count)));
        setTextSize(10f);
        setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setIncludeFontPadding(false);
        setLineSpacing(0, 1f);
        int horizontalPadding = Math.round(5 * density);
        setPadding(horizontalPadding, Math.round(2 * density), horizontalPadding, Math.round(2 * density));
        setMinHeight(Math.round(18 * density));
        setMinWidth(Math.round(18 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(AppTheme.BRAND);
        // A radius far above half of the 18dp minimum height rounds the ends fully.
        background.setCornerRadius(100 * density);
        // At least 1px, so the outline still shows on low-density screens.
        background.setStroke(Math.max(1, Math.round(density)), Color.WHITE);
        setBackground(background);
        setTag("count_badge");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        // resolveSize still lets an exact or at-most width from the parent override the widened
        // value.
        int width = Math.max(height, getMeasuredWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), height);
    }

}
