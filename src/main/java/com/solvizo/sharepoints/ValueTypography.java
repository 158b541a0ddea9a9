/*
 * Styles value text in TextViews. numeric recognises amounts with a currency sign or one of the
 * listed unit suffixes. For such text, apply bolds and enlarges digit runs, shrinks the currency
 * sign and decimal part, and turns on tabular figures; if the inherited colour is dark, it also
 * picks a tint from the unit. Level codes such as "V3" are handled separately: they are drawn by
 * LevelSpan with a gradient taken from palette. asset applies the same styling only when the
 * caption names a money, points or quota quantity.
 */
package com.solvizo.sharepoints;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ValueTypography {
    /**
     * Rows serve levels 1 to 12 at index level minus one; LevelSpan uses entry 0 as the gradient
     * edge and entry 2 as its middle.
     */
    static final int[][] PALETTES = {
            {0xFF566B83, 0xFFF0F4F9, 0xFFBECBDC}, {0xFF245C91, 0xFFE8F2FF, 0xFF8CB3E4},
            {0xFF765093, 0xFFF3EDFA, 0xFFC0A2D7}, {0xFF9B6A23, 0xFFFFF4D9, 0xFFD8AF60},
            {0xFF9E3C52, 0xFFFFEBEE, 0xFFDA9A9C}, {0xFF514C42, 0xFFF6EEDC, 0xFFC8AD72},
            {0xFF136B66, 0xFFE1F5EF, 0xFF76BDA7}, {0xFF31549B, 0xFFEBF0FF, 0xFF9AAFE8},
            {0xFF783286, 0xFFF8E9FF, 0xFFC890D9}, {0xFF865018, 0xFFFFEFCB, 0xFFE4B44C},
            {0xFF57319A, 0xFFF0E8FF, 0xFFB89DEA}, {0xFF962E44, 0xFFFFE9DF, 0xFFE3A273}
    };

    /**
     * Keeps only the digits of the code, so "V12" gives 12. "V0" is raised to 1, and the result is
     * also 1 when no digits remain, the digits overflow an int, or the code is null, because each
     * of those throws and is caught.
     */
    static int levelNo(String code) {
        try {
            return Math.max(1, Integer.parseInt(code.replaceAll("[^0-9]", "")));
        } catch (Exception ignored) {
            return 1;
        }
    }

    static int[] palette(String code) {
        int n = levelNo(code);
        if (n <= PALETTES.length) return PALETTES[n - 1];
        // Levels past the table get a hue stepped by 137.508° per level; for example, level 13
        // gives 13 × 137.508 = 1787.604, and mod 360 that is a hue of 347.604. The three colours
        // share this hue and differ in saturation and brightness.
        float hue = (n * 137.508f) % 360f;
        return new int[]{
                Color.HSVToColor(new float[]{hue, 0.65f, 0.48f}),
                Color.HSVToColor(new float[]{hue, 0.08f, 1f}),
                Color.HSVToColor(new float[]{hue, 0.30f, 0.82f})
        };
    }

    static boolean numeric(String text) {
        // The length cap keeps long strings away from the two regex checks.
        if (text == null || text.length() >= 100) return false;
        return text.matches("[¥￥][+−\\-]?[0-9][0-9,.]*(?:元)?")
                || text.matches("[+−\\-]?[0-9][0-9,.]*(?:\\s*/\\s*[0-9,.]+)?\\s*(?:可转发积分|不可转发积分|积分|贡献值|储能值|倍|元|单位|份|条|人|分钟|天)");
    }

    static void apply(TextView view, String text, int inherited) {
        if (text == null) return;
        // One letter V or P followed by one to three digits is treated as a level code. It is
        // drawn by a single LevelSpan across the whole text, and the method returns before any
        // numeric styling is applied.
        if (text.matches("[VP][0-9]{1,3}")) {
            SpannableString result = new SpannableString(text);
            result.setSpan(new LevelSpan(text, view.getResources().getDisplayMetrics().density), 0, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(result);
            return;
        }
        if (!numeric(text)) return;

        // Text counts as dark when R+G+B is below 440; for example, 0xFF333333 sums to 153. Only
        // then is the text colour replaced, so light inherited colours are kept.
        boolean dark = Color.red(inherited) + Color.green(inherited) + Color.blue(inherited) < 440;
        if (dark) {
            if (text.contains("积分") || text.contains("储能")) view.setTextColor(0xFF936622);
            else if (text.contains("贡献")) view.setTextColor(0xFF32756A);
            else if (text.startsWith("¥") || text.startsWith("￥")) view.setTextColor(0xFFBD4B36);
        }

        SpannableString result = new SpannableString(text);
        // Every signed digit run is bolded and scaled by 1.13; in "¥1,234.56" the run is
        // "1,234.56".
        Matcher matcher = Pattern.compile("[+−\\-]?[0-9][0-9,.]*").matcher(text);
        while (matcher.find()) {
            result.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new RelativeSizeSpan(1.13f), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (text.startsWith("¥") || text.startsWith("￥")) {
            // Only the first character is shrunk, which is the currency sign.
            result.setSpan(new RelativeSizeSpan(0.74f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Only the first '.' counts. The 0.82 span covers the dot and the digits after it and sits
        // inside the 1.13 span, so relative sizes multiply: ".50" in "¥12.50" ends up at about
        // 0.93 of the base size.
        int dot = text.indexOf('.');
        if (dot >= 0) {
            int end = dot + 1;
            while (end < text.length() && Character.isDigit(text.charAt(end))) end++;
            result.setSpan(new RelativeSizeSpan(0.82f), dot, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setFontFeatureSettings("tnum");
        view.setText(result);
    }

    static void asset(TextView view, String caption, String value) {
        // The value must be a bare amount with at most one of a short list of suffixes, and the
        // caption must contain one of the money or points keywords, or the view is left unchanged.
        if (caption == null || value == null
                || !value.matches("[¥￥+−\\-]?[0-9][0-9,.]*(?:元|积分|份|倍|单位)?")) return;
        boolean important = caption.contains("积分") || caption.contains("储能") || caption.contains("贡献")
                || caption.contains("金额") || caption.contains("余额") || caption.contains("佣金")
                || caption.contains("返") || caption.contains("额度") || caption.contains("实付")
                || caption.contains("结算") || caption.contains("兑换");
        if (!important) return;

        // The chosen colour is also passed to apply as the inherited colour. Each option is dark
        // (0xFF936622 sums to 283), so apply's own tint rule can still recolour the view based on
        // the value text.
        int color = caption.contains("积分") || caption.contains("储能") ? 0xFF936622
                : caption.contains("贡献") ? 0xFF32756A : 0xFFBD4B36;
        view.setTextColor(color);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setTextSize(15f);
        view.setFontFeatureSettings("tnum");
        apply(view, value, color);
    }

    /**
     * Replaces its text range with the level code in a black-weight face. d is the display
     * density, so the reported width adds 2dp after the glyphs, because drawing starts at x.
     */
    static final class LevelSpan extends ReplacementSpan {
        final String code;
        final float d;

        LevelSpan(String code, float d) {
            this.code = code;
            this.d = d;
        }

        /**
         * Works on a copy so the TextView's shared paint keeps its own typeface.
         */
        private Paint ink(Paint base) {
            Paint paint = new Paint(base);
            paint.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
            return paint;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetrics) {
            Paint custom = ink(paint);
            // Fills the line metrics from the heavier face so the line height fits the replaced
            // glyphs.
            if (fontMetrics != null) custom.getFontMetricsInt(fontMetrics);
            return (int) Math.ceil(custom.measureText(code) + d * 2);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            Paint ink = ink(paint);
            int[] colors = palette(code);
            Paint.FontMetrics fontMetrics = ink.getFontMetrics();
            // On light text (R+G+B above 550), a fixed gold gradient replaces the level palette.
            boolean lightText = Color.red(paint.getColor()) + Color.green(paint.getColor())
                    + Color.blue(paint.getColor()) > 550;
            int mid = lightText ? 0xFFFFF5DA : colors[2];
            int edge = lightText ? 0xFFE3BD78 : colors[0];
            // The gradient runs diagonally from the ascent at the left edge to the baseline at the
            // right edge, with the edge colour at both ends and the middle colour at the centre;
            // CLAMP holds the end colours beyond that box.
            ink.setShader(new LinearGradient(x, y + fontMetrics.ascent, x + ink.measureText(code), y,
                    new int[]{edge, mid, edge}, null, Shader.TileMode.CLAMP));
            ink.setTextSkewX(-0.07f);
            canvas.drawText(code, x, y, ink);
        }
    }
}
