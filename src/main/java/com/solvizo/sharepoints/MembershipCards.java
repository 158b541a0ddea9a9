/*
 * Builds membership card views for the shopping (V) and ad (P) level systems from layouts made by
 * the passed design helper. hero assembles the large current-level card: the level string chosen
 * by the shopping flag drives both the painted MetalSurface background and the MembershipEmblem
 * crest, and two metric columns are then filled from quota, rule and task values read from d. tier
 * and adTier build smaller per-rule cards coloured from ValueTypography.palette. All three share
 * metric for stacked value/label boxes and gap for top margins, and return the built LinearLayout
 * for the caller to attach.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

final class MembershipCards {
    /**
     * Builds the hero card. shopping selects d.vipLevel and the shopping metrics; otherwise it
     * selects d.adLevel and today's ad task figures, so one layout serves both level systems.
     */
    static LinearLayout hero(Context context, NativeDesign design, AppData d, boolean shopping) {
        String level = shopping ? d.vipLevel() : d.adLevel();
        LinearLayout layout = design.vertical();
        layout.setPadding(design.dp(20), design.dp(20), design.dp(20), design.dp(20));
        // The 22dp corner radius goes to MetalSurface, which clips its gradient and rings to that
        // rounded rectangle.
        layout.setBackground(new MetalSurface(design.dp(22), level));
        layout.setContentDescription(shopping ? "购物会员卡，与广告等级独立" : "广告等级卡，按广告任务规则发放奖励");

        LinearLayout top = design.horizontal();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(design.plainText(shopping ? "购物会员 · V 权益" : "广告成长 · P 等级", 0xFFF5DCAB, 12, true),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView emblem = new ImageView(context);
        emblem.setImageDrawable(new MembershipEmblem(level));
        top.addView(emblem, new LinearLayout.LayoutParams(design.dp(58), design.dp(58)));
        layout.addView(top);

        TextView levelView = design.plainText(level, 0xFFFFF5DF, 42, true);
        levelView.setLetterSpacing(0.04f);
        layout.addView(levelView, gap(design, 0));
        layout.addView(design.plainText(shopping ? "购物等级决定兑换权益" : "每一份成长，都清晰可见",
            0xFFE0D7CE, 12, false), gap(design, 4));

        LinearLayout metrics = design.horizontal();
        metrics.setPadding(0, design.dp(18), 0, 0);
        String left;
        String right;
        if (shopping) {
            JSONObject quota = d.object("shoppingDailyQuota").optJSONObject("POINTS");
            // Checked in order: no POINTS quota object gives "--", enabled false gives the
            // unlimited label, and configured explicitly false gives the not-open label. Otherwise
            // the limit is shown with trailing zeros stripped, with a yuan suffix when mode starts
            // with CASH and a unit suffix for any other mode, e.g. limit "50.00" with a CASH mode
            // shows "50元".
            left = quota == null ? "--" : !quota.optBoolean("enabled") ? "不限额"
                : !quota.optBoolean("configured", true) ? "暂未开放"
                : amount(quota.optString("limit", "--")) + (quota.optString("mode").startsWith("CASH") ? "元" : "单位");
            right = "--";
            // Scans every rule without breaking, so if several rules carry the current VIP code
            // the last one sets the multiplier. With no match, right stays "--"; a matching rule
            // without exchangeMultiplier shows 1.
            JSONArray rules = d.array("vipLevelRules");
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.optJSONObject(i);
                if (rule != null && d.vipLevel().equals(rule.optString("levelCode"))) {
                    right = rule.optInt("exchangeMultiplier", 1) + "倍";
                }
            }
        } else {
            // Ad side: left reads like "3 / 10条", today's completed count over the daily count,
            // and right is the current rule's per-video adPointsReward, which is 0 when absent.
            left = d.adTasksToday() + " / " + d.dailyAdTaskCount() + "条";
            right = d.currentAdLevelRule().optLong("adPointsReward", 0) + "积分";
        }
        metrics.addView(metric(design, shopping ? "每日兑现金额度" : "今日任务进度", left, 0xFFF5DCAB, 0xFFE0D7CE),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        metrics.addView(metric(design, shopping ? "每月兑换倍数" : "单条视频奖励", right, 0xFFF5DCAB, 0xFFE0D7CE),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(metrics);
        return layout;
    }

    /**
     * Card for one shopping level rule. badge is caller-supplied text shown under the header, and
     * current swaps the header chip to the current-level label and changes the third gradient
     * argument.
     */
    static LinearLayout tier(Context context, NativeDesign design, JSONObject rule, String badge, boolean current) {
        LinearLayout card = design.vertical();
        card.setPadding(design.dp(14), design.dp(14), design.dp(14), design.dp(14));
        // The palette is read at indexes 0, 1 and 2: entry 1 ends the white-to-tint background and
        // entry 0 colours the level code. For the current card, entry 0 also replaces entry 2 in
        // the gradient's third argument. A missing levelCode falls back to V1 for colours and
        // emblem but shows "V?" as text.
        int[] metal = ValueTypography.palette(rule.optString("levelCode", "V1"));
        card.setBackground(design.gradient(18, new int[]{0xFFFFFFFF, metal[1]}, current ? metal[0] : metal[2], 1));

        LinearLayout header = design.horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView emblem = new ImageView(context);
        emblem.setImageDrawable(new MembershipEmblem(rule.optString("levelCode", "V1")));
        LinearLayout.LayoutParams emblemParams = new LinearLayout.LayoutParams(design.dp(40), design.dp(40));
        emblemParams.rightMargin = design.dp(10);
        header.addView(emblem, emblemParams);
        header.addView(design.plainText(rule.optString("levelCode", "V?"), metal[0], 27, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Non-current cards show the monthly exchange multiplier instead, which defaults to 1 when
        // the rule omits it.
        TextView state = design.plainText(current ? "当前等级" : "月兑 " + rule.optInt("exchangeMultiplier", 1) + " 倍", 0xFF85591E, 11, true);
        state.setPadding(design.dp(10), design.dp(5), design.dp(10), design.dp(5));
        state.setBackground(design.solid(0xFFF4E5C9, 12, 0, 0));
        header.addView(state);
        card.addView(header);

        TextView amount = design.plainText(badge, 0xFF685E51, 12, false);
        amount.setLineSpacing(design.dp(3), 1.05f);
        card.addView(amount, gap(design, 9));
        return card;
    }

    /**
     * Ad-level counterpart of tier, with the same background and header scheme and a default code
     * of P1. Instead of a badge text, its body has two metric columns: the per-video reward and
     * the daily task count, each 0 when missing.
     */
    static LinearLayout adTier(Context context, NativeDesign design, JSONObject rule, boolean current) {
        String level = rule.optString("levelCode", "P1");
        int[] metal = ValueTypography.palette(level);
        LinearLayout card = design.vertical();
        card.setPadding(design.dp(15), design.dp(14), design.dp(15), design.dp(14));
        card.setBackground(design.gradient(18, new int[]{0xFFFFFFFF, metal[1]}, current ? metal[0] : metal[2], 1));

        LinearLayout header = design.horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView emblem = new ImageView(context);
        emblem.setImageDrawable(new MembershipEmblem(level));
        LinearLayout.LayoutParams emblemParams = new LinearLayout.LayoutParams(design.dp(40), design.dp(40));
        emblemParams.rightMargin = design.dp(10);
        header.addView(emblem, emblemParams);
        header.addView(design.plainText(level, metal[0], 27, true),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(design.plainText(current ? "当前等级" : "广告成长", metal[0], 11, true));
        card.addView(header);

        LinearLayout facts = design.horizontal();
        facts.addView(metric(design, "单条视频奖励",
            rule.optLong("adPointsReward", 0) + "积分", metal[0], 0xFF77716B),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        facts.addView(metric(design, "每日任务",
            rule.optInt("dailyTaskCount", 0) + "条", metal[0], 0xFF77716B),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(facts, gap(design, 14));
        return card;
    }

    /**
     * Stacks a bold 19sp value over an 11sp label with a 5dp gap. hero passes light colours for
     * the dark metal card, while adTier passes metal[0] for a light card.
     */
    private static LinearLayout metric(NativeDesign d, String label, String value, int valueColor, int labelColor) {
        LinearLayout box = d.vertical();
        box.addView(d.plainText(value, valueColor, 19, true));
        box.addView(d.plainText(label, labelColor, 11, false), gap(d, 5));
        return box;
    }

    /**
     * Full-width, wrap-height params whose top margin is top converted through d.dp. They space
     * the rows inside the vertical layouts.
     */
    private static LinearLayout.LayoutParams gap(NativeDesign d, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = d.dp(top);
        return p;
    }

    /**
     * Normalises a numeric string for display, e.g. "50.00" becomes "50" and "1.50" becomes "1.5".
     * toPlainString avoids exponent form, so "1000.00" gives "1000" rather than "1E+3". Unparsable
     * text such as the "--" default comes back unchanged.
     */
    private static String amount(String value) {
        try { return new BigDecimal(value).stripTrailingZeros().toPlainString(); }
        catch (Exception ignored) { return value; }
    }

    /**
     * Card background painted in code, all within the current bounds: a three-stop metal gradient
     * clipped to rounded corners, faint concentric rings, and a light sheen. It reports itself as
     * translucent.
     */
    private static final class MetalSurface extends Drawable {
        private final float radius;
        private final String code;
        /**
         * One Paint is reused across all three passes, so each pass must reset the style, alpha
         * and shader it relies on before drawing.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        MetalSurface(float radius, String code) { this.radius = radius; this.code = code; }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            RectF rect = new RectF(b);
            // Saving before clipPath lets restoreToCount at the end drop the rounded clip, so the
            // clip does not carry into later drawing on the same canvas.
            int save = canvas.save();
            Path clip = new Path();
            clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);

            int[] colors = surface(code);
            // A diagonal gradient from top-left to bottom-right. With null positions the three
            // colours are spaced evenly. Full alpha first, since the rings leave theirs on the paint.
            p.setAlpha(255);
            p.setShader(new LinearGradient(b.left, b.top, b.right, b.bottom, colors, null, Shader.TileMode.CLAMP));
            canvas.drawRect(rect, p);
            p.setShader(null);

            // Concentric rings centred just outside the right edge.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1f);
            p.setColor(0x28E8C994);
            // The ring centre sits 18% of the width past the right edge and 30% down. Radii grow
            // from 0.45 to 0.83 of the width in steps of 0.095. On a 300px-wide card the centre is
            // at x=354 and the radii run from 135 to 249px, so only arcs show inside the clip.
            float cx = b.right + b.width() * 0.18f;
            float cy = b.top + b.height() * 0.30f;
            for (int i = 0; i < 5; i++) canvas.drawCircle(cx, cy, b.width() * (0.45f + i * 0.095f), p);

            p.setStyle(Paint.Style.FILL);
            // A faint diagonal sheen that is transparent at both corners and peaks at alpha 0x20
            // in the middle, drawn at the paint's full alpha.
            p.setAlpha(255);
            p.setShader(new LinearGradient(b.left, b.top, b.right, b.bottom,
                new int[]{0x00F8DAA0, 0x20F8DAA0, 0x00F8DAA0},
                null, Shader.TileMode.CLAMP));
            canvas.drawRect(rect, p);
            p.setShader(null);
            canvas.restoreToCount(save);
        }

        private int[] surface(String code) {
            // Fixed gradients for levels 1-6; higher levels are shaded from the palette colour.
            switch (ValueTypography.levelNo(code)) {
                case 1: return new int[]{0xFF44576C, 0xFF73869B, 0xFF364657};
                case 2: return new int[]{0xFF163758, 0xFF365F87, 0xFF172E49};
                case 3: return new int[]{0xFF382747, 0xFF68547C, 0xFF2C2338};
                case 4: return new int[]{0xFF5E442A, 0xFF977244, 0xFF443122};
                case 5: return new int[]{0xFF49202D, 0xFF823D51, 0xFF351D29};
                case 6: return new int[]{0xFF20242B, 0xFF414047, 0xFF191D25};
                default:
                    // E.g. a palette[0] of 0xFFC08040 gives stops of about rgb(88,58,29),
                    // rgb(163,108,54) and rgb(67,44,22).
                    int metal = ValueTypography.palette(code)[0];
                    return new int[]{shade(metal, 0.46f), shade(metal, 0.85f), shade(metal, 0.35f)};
            }
        }

        /**
         * Scales each RGB channel by factor and truncates. The input alpha is dropped, so the
         * result is always opaque; factors below 1 darken.
         */
        private int shade(int color, float factor) {
            return Color.rgb((int) (Color.red(color) * factor), (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
        }
        @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter filter) {} @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

}
