package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Fallback glyph for a friends icon that has no drawable: a ring in the icon's colour. */
final class FriendsIconView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    FriendsIconView(Context context, String name, boolean bold) {
        super(context);
        paint.setColor(FriendsLightUi.iconColor(name));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(context.getResources().getDisplayMetrics().density * (bold ? 2.2f : 1.5f));
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.max(0, radius * 0.8f), paint);
    }
}
