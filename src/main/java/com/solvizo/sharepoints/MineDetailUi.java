/*
 * Restyles "mine" detail pages that are already built, instead of building new ones. supports()
 * tells callers which page keys are handled. page() resurfaces shadow cards, adds an icon to
 * balance captions on wallet-like pages, and then runs polish(), which walks the view tree and
 * uses the PREPARED tag so that each view is styled only once. The other package-level methods
 * style single views, and polish() itself calls input() and empty(). TicketSurface draws the
 * coupon background.
 */
package com.solvizo.sharepoints;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MineDetailUi {
    // View tag key marking views that were already polished
    private static final int PREPARED = 0x6F060071;
    private final NativeDesign ui;
    MineDetailUi(NativeDesign ui) { this.ui = ui; }
    /**
     * Returns false for null. The check is case-sensitive and matches any key starting with "mine"
     * plus eight exact keys.
     */
    static boolean supports(String key) {
        return key != null && (key.startsWith("mine") || "settings".equals(key)
                || "orders".equals(key) || "wallet".equals(key) || "points".equals(key)
                || "equityAccount".equals(key) || "lottery".equals(key)
                || "messages".equals(key) || "legalDoc".equals(key));
    }

    void page(LinearLayout page, String key) {
        // Clearing the root's tag lets polish() enter the page again after an earlier call.
        // Children keep their tags, so only views added since then get styled.
        page.setTag(PREPARED, null);
        // The loop starts at index 1, so the page's first child is never resurfaced; only direct
        // ViewGroup children with a ShadowCardDrawable background are changed.
        for (int i = 1; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof ViewGroup && child.getBackground() instanceof ShadowCardDrawable) {
                surface(child);
            }
        }
        if ("wallet".equals(key) || "points".equals(key) || "equityAccount".equals(key)
                || "lottery".equals(key)) {
            // Any key that fails the first three tests, which here can only be lottery, gets the
            // last icon caption.
            accentCaption(page, "wallet".equals(key) ? "提现红包"
                    : "points".equals(key) ? "初源序积分"
                    : "equityAccount".equals(key) ? "初源序贡献值" : "一元抽手机");
        }
        polish(page);
    }

    private void accentCaption(View view, String icon) {
        // Button and EditText are TextView subclasses, so they are excluded explicitly; only plain
        // labels whose whole text equals one of the three captions are decorated.
        if (view instanceof TextView && !(view instanceof Button) && !(view instanceof EditText)) {
            TextView text = (TextView) view;
            String caption = text.getText().toString();
            if ("可提现余额".equals(caption) || "总积分".equals(caption)
                    || "我的贡献值".equals(caption)) {
                MineIcons.decorate(text, icon, 18);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                accentCaption(group.getChildAt(i), icon);
            }
        }
    }

    void surface(View view) {
        view.setBackground(ui.shadowBg(18, Color.WHITE, 1, Color.rgb(233, 237, 242), 0.50f));
        // Elevation is reset to 0, so the view casts no platform shadow in addition to the new
        // background.
        view.setElevation(0);
    }
    void heading(TextView view, String caption, int size) { MineIcons.decorate(view, caption, size); }
    void choice(Button view, String label, boolean selected) {
        view.setTextColor(selected ? AppTheme.BRAND : AppTheme.TEXT);
        view.setBackground(ui.solid(selected ? 0xFFFFF2EE : 0xFFF7F9FB, 12,
                selected ? 0xFFF5AA99 : 0xFFE8EDF2, 1));
        view.setSelected(selected);
        // The description is set twice. The second assignment rebuilds it from the decorated text
        // with any U+FFFC plus thin-space pair removed, so that marker is not read aloud.
        view.setContentDescription(view.getText() + (selected ? "，当前使用" : ""));
        MineIcons.decorate(view, label, 19);
        view.setContentDescription(view.getText().toString().replace("\uFFFC\u2009", "")
                + (selected ? "，当前使用" : ""));
    }
    void input(EditText field) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, ui.solid(0xFFFFFFFF, 12, 0xFFF0A18D, 1));
        // StateListDrawable uses the first state that matches, so the focused style must be added
        // before the empty catch-all; in the reverse order, focus would never change the look.
        states.addState(new int[0], ui.solid(0xFFF6F8FB, 12, 0xFFE6EBF1, 1));
        // A field whose tag is a ViewGroup gets a plain transparent background and no state
        // borders.
        if (field.getTag() instanceof ViewGroup) field.setBackgroundColor(Color.TRANSPARENT);
        else field.setBackground(states);
        field.setTextColor(AppTheme.TEXT); field.setHintTextColor(0xFF929BA8);
    }
    void empty(LinearLayout view, String icon) {
        view.setBackground(ui.solid(0xFFF5F8FC, 13, 0xFFE6EDF4, 1));
        if (view.getChildCount() > 1 && view.getChildAt(1) instanceof ViewGroup) {
            ViewGroup messages = (ViewGroup) view.getChildAt(1);
            // The index counts all children, so the TEXT colour goes only to child 0; if child 0
            // is not a TextView, every styled label is MUTED.
            for (int i = 0; i < messages.getChildCount(); i++) {
                if (messages.getChildAt(i) instanceof TextView) {
                    ((TextView) messages.getChildAt(i)).setTextColor(i == 0
                            ? AppTheme.TEXT : AppTheme.MUTED);
                }
            }
        }
    }
    void coupon(LinearLayout view) { view.setBackground(new TicketSurface(ui.dp(1))); }
    void polish(View view) {
        // Returning early on a tagged view makes repeated calls cheap, and the tag is set before
        // recursion, so each view is visited at most once.
        if (view.getTag(PREPARED) != null) return;
        view.setTag(PREPARED, Boolean.TRUE);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if ("‹".contentEquals(text.getText())) {
                MineIcons.setLabel(text, "返回", "", 22); text.setContentDescription("返回");
            } else if ("›".contentEquals(text.getText())) {
                NavigationGlyph.apply(text);
                // The forward chevron is decorative after the glyph is applied, so its description
                // is cleared and screen readers skip it.
                text.setContentDescription(null);
            }
        }
        if (view instanceof EditText) { input((EditText) view); }
        if (view instanceof CompoundButton) {
            CompoundButton control = (CompoundButton) view;
            control.setButtonTintList(new ColorStateList(new int[][]{
                    {android.R.attr.state_checked}, new int[0]},
                    new int[]{AppTheme.BRAND, 0xFFB3BECA}));
        }
        if (view.isClickable() && !(view instanceof EditText)) {
            // Groups scale less on press (0.98) than single views (0.96); edit fields get no press
            // effect.
            MotionKit.attachPress(view, view instanceof ViewGroup ? 0.98f : 0.96f);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // A LinearLayout whose first of two or more children reads "!" is treated as a notice:
            // the "!" is replaced by a 28dp icon and empty() restyles the group, and the loop
            // below then polishes the new icon as well.
            if (group instanceof LinearLayout && group.getChildCount() >= 2
                    && group.getChildAt(0) instanceof TextView
                    && "!".contentEquals(((TextView) group.getChildAt(0)).getText())) {
                ImageView icon = MineIcons.icon(view.getContext(), "账户安全");
                group.removeViewAt(0);
                group.addView(icon, 0, new LinearLayout.LayoutParams(ui.dp(28), ui.dp(28)));
                empty((LinearLayout) group, "账户安全");
            }
            for (int i = 0; i < group.getChildCount(); i++) polish(group.getChildAt(i));
        }
    }

    /**
     * Draws a rounded ticket background: a cream fill, a one-dp border, and a dashed perforation
     * line near the right edge, all scaled by the dp value passed in.
     */
    private static final class TicketSurface extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float dp;
        // Set by setAlpha and applied after each colour, since setColor replaces the paint's alpha.
        int alpha = 255;
        TicketSurface(float dp) { this.dp = dp; }
        @Override public void draw(Canvas canvas) {
            RectF bounds = new RectF(getBounds());
            // Insetting by one stroke width keeps the border inside the drawable's bounds.
            bounds.inset(dp, dp);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFF8ED); paint.setAlpha(alpha);
            canvas.drawRoundRect(bounds, 16 * dp, 16 * dp, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp);
            paint.setColor(0xFFF5DFC0); paint.setAlpha(alpha);
            canvas.drawRoundRect(bounds, 16 * dp, 16 * dp, paint);
            paint.setColor(0xFFF0C687); paint.setAlpha(alpha);
            // Dashed perforation line near the right edge
            float x = bounds.right - 22 * dp;
            // Draws 3dp dashes every 8dp between 14dp below the top and 10dp above the bottom; for
            // a 100dp-tall inner rect, y runs 14, 22 … 86, giving ten dashes, and the last ends at
            // min(89, 90) = 89.
            for (float y = bounds.top + 14 * dp; y < bounds.bottom - 10 * dp; y += 8 * dp) {
                canvas.drawLine(x, y, x, Math.min(y + 3 * dp, bounds.bottom - 10 * dp), paint);
            }
        }
        @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
        /**
         * The filter sits on the shared paint, so it affects the fill, the border and the dashes
         * alike.
         */
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * TRANSLUCENT, because the rounded corners outside the ticket stay transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
