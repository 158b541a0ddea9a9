/*
 * A TextView that turns recognised status words inside its text into coloured pill badges. A
 * static table maps each display label, and a set of uppercase status codes, to a State holding
 * the label and a Tone. One regex built from every table key is compiled once in the static
 * initializer. Every setText call runs the text through decorate, which finds delimited matches,
 * swaps any code for its label and covers each label with a BadgeSpan. BadgeSpan then sizes and
 * paints the pill, a tone-specific icon and the label text in the tone's colours.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StatusTextView extends TextView {
    /**
     * Each tone pairs an opaque ink colour, used for badge text and icon strokes, with a pale fill
     * colour for the pill background.
     */
    enum Tone {
        SUCCESS(0xFF167347, 0xFFEAF7EF),
        WAITING(0xFF8A5900, 0xFFFFF4D9),
        ACTIVE(0xFF245DB0, 0xFFEDF4FF),
        DANGER(0xFFB42318, 0xFFFFEFEC),
        NEUTRAL(0xFF536174, 0xFFF0F3F7),
        REVIEW(0xFF6941AD, 0xFFF3EDFF);
        final int ink;
        final int fill;
        Tone(int ink, int fill) {
            this.ink = ink; this.fill = fill;
        }
    }

    /**
     * One instance is shared by a label key and by every code that points to it, so looking up
     * either yields the same text and tone.
     */
    static final class State {
        final String label;
        final Tone tone;
        State(String label, Tone tone) {
            this.label = label; this.tone = tone;
        }
    }

    /**
     * Insertion-ordered map whose keys are both display labels and uppercase codes; a later put
     * with an existing key replaces the earlier entry.
     */
    private static final Map<String, State> STATES = new LinkedHashMap<>();
    private static final Pattern TOKENS;

    static {
        // Labels must be registered before the code calls below, because code copies the State
        // already stored under its label.
        labels(Tone.SUCCESS,
                "已清关", "已完成", "已通过", "审核通过", "已实名", "已认证", "已签署", "已签约",
                "已签到", "已支付", "已到账", "已结算", "已发放", "已打款", "已退款", "退款成功",
                "付款已确认", "已启用", "已上架", "已发布", "开放中", "已签收", "正常", "有效",
                "已绑定", "在线", "已验收 · 全额退款完成");
        labels(Tone.WAITING,
                "待揽收", "待付款", "待支付", "未付款", "待确认", "待发货", "待收货", "待评价", 
                "待审核", "审核中", "人工审核中", "待实名", "未实名", "未认证", "未签署",
                "待签署", "待签到", "未签到", "待结算", "待发放", "待打款", "待领取", "待填写地址",
                "等待好友实名", "待有效性核验", "待商家审核退货", "待取件", "未揽收", "等待揽收", "规则待开启");
        labels(Tone.ACTIVE,
                "已揽收", "退回中", "转运中", "清关中", "处理中", "支付处理中", "退款处理中",
                "原路退款处理中", "已发货", "运输中", "派送中", "派件中", "待取件确认", "进行中",
                "已寄回", "商家已补发", "已寄回，待补发", "审核通过，等待渠道处理", "已同意退货 · 待寄回",
                "已寄回 · 待收货验收");
        labels(Tone.DANGER,
                "查询失败", "未通过", "已驳回", "已拒绝", "审核未通过", "未通过审核", "支付失败", "退款失败",
                "操作失败", "异常", "配送异常", "拒签", "已退回", "已冻结", "退款待核查");
        labels(Tone.NEUTRAL,
                "暂无轨迹", "已退签", "已取消", "已关闭", "已失效", "已过期", "已下架", "已停用",
                "暂停", "暂停中", "未启用", "暂未开通", "离线", "暂无进行中的退货");
        labels(Tone.REVIEW,
                "售后", "售后中", "退货中", "退款申请中", "待验收", "待核查", "核验中", "状态待确认");

        // Several codes may alias one label; for example, PENDING and PENDING_REVIEW both resolve
        // to the same State object.
        code("RECEIVED", "已签收");
        code("UNVERIFIED", "未实名");
        code("UNSIGNED", "未签署");
        code("WAIT_PAYMENT", "待付款");
        code("WAIT_CONFIRM", "待确认");
        code("WAIT_SHIP", "待发货");
        code("SHIPPED", "待收货");
        code("COMPLETED", "已完成");
        code("PENDING", "待审核");
        code("PENDING_REVIEW", "待审核");
        code("APPROVED", "审核通过");
        code("REJECTED", "已驳回");
        code("VERIFIED", "已实名");
        code("SIGNED", "已签署");
        code("PAID", "已支付");
        code("SETTLED", "已结算");
        code("GRANTED", "已发放");
        code("SUCCEEDED", "已完成");
        code("SUCCESS", "已完成");
        code("FAILED", "操作失败");
        code("REFUNDED", "已退款");
        code("CANCELLED", "已取消");
        code("CLOSED", "已关闭");
        code("EXPIRED", "已过期");
        code("FROZEN", "已冻结");
        code("PROCESSING", "处理中");
        code("UNKNOWN", "状态待确认");
        code("ONLINE", "已启用");
        code("OFFLINE", "已下架");
        code("OPEN", "进行中");
        code("ACTIVE", "正常");
        code("VALID", "有效");
        code("WAIT_ADDRESS", "待填写地址");

        // Longest keys first so the alternation prefers the fullest match.
        List<String> order = new ArrayList<>(STATES.keySet());
        // Example: a label that contains ' · ' is tried before the shorter label forming its first
        // part. Otherwise the shorter one would match alone, because the space after it counts as
        // a boundary.
        Collections.sort(order, (a, b) -> Integer.compare(b.length(), a.length()));
        StringBuilder group = new StringBuilder();
        for (String key : order) {
            if (group.length() > 0) group.append("|");
            group.append(Pattern.quote(key));
        }
        // The lookarounds require each match to sit at the start or end of the text, or next to
        // whitespace or one of the listed separators (middle dot, ASCII or fullwidth bar and
        // colon, slash, ASCII or fullwidth parentheses). A key embedded in a longer word, such as
        // PAID inside PREPAID, is therefore not matched.
        TOKENS = Pattern.compile("(?<![^\\s·|｜:：/（）()])(?:" + group
                + ")(?![^\\s·|｜:：/（）()])");
    }

    private static void labels(Tone tone, String... items) {
        for (String item : items) {
            STATES.put(item, new State(item, tone));
        }
    }

    private static void code(String code, String label) {
        // Stores the label's existing State under the code, so decorate replaces a matched code
        // with that label's text and tone.
        STATES.put(code, STATES.get(label));
    }

    /**
     * Exact whole-string lookup against labels and codes alike, with no trimming or delimiter
     * matching.
     */
    static boolean isState(String text) {
        return STATES.containsKey(text);
    }

    StatusTextView(Context context) {
        super(context);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Every text assignment, including ones made by the framework, is decorated before
        // TextView stores it.
        super.setText(decorate(text), type);
    }

    private CharSequence decorate(CharSequence text) {
        // Null or empty text passes through unchanged, as does text with no match, so plain
        // strings stay unspanned.
        if (text == null || text.length() == 0) return text;
        Matcher match = TOKENS.matcher(text);
        List<int[]> hits = new ArrayList<>();
        while (match.find()) hits.add(new int[]{match.start(), match.end()});
        if (hits.isEmpty()) return text;

        SpannableStringBuilder result = new SpannableStringBuilder(text);
        // Badges already on the incoming text, such as a previously decorated getText() value set
        // again, are dropped so they do not stack with the new ones.
        BadgeSpan[] old = result.getSpans(0, result.length(), BadgeSpan.class);
        for (BadgeSpan span : old) result.removeSpan(span);
        // Working from the last hit backwards keeps earlier offsets valid when a code is replaced
        // by a label of different length. For example, replacing the 9-character WAIT_SHIP with a
        // 3-character label shifts everything after it left by 6.
        for (int i = hits.size() - 1; i >= 0; i--) {
            int[] hit = hits.get(i);
            // The key is read from the original text, not from result, because result has already
            // been edited for later hits.
            State state = STATES.get(text.subSequence(hit[0], hit[1]).toString());
            result.replace(hit[0], hit[1], state.label);
            result.setSpan(new BadgeSpan(getContext(), state.tone), hit[0],
                    hit[0] + state.label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * Draws its covered characters as a rounded pill. 21dp of leading space holds the icon, the
     * text follows, and 6dp of trailing padding closes it, for 27dp of extra width in total.
     */
    static final class BadgeSpan extends ReplacementSpan {
        final Tone tone;
        private final float density;
        private final float scale;

        BadgeSpan(Context context, Tone tone) {
            this.tone = tone;
            density = context.getResources().getDisplayMetrics().density;
            // Text size uses scaledDensity so it follows the user's font scale, while padding and
            // icon geometry use density.
            scale = context.getResources().getDisplayMetrics().scaledDensity;
        }

        private Paint textPaint(Paint source) {
            Paint paint = new Paint(source);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // Clamps badge text between 10sp and 13sp whatever the host text size; at scale 2, a
            // 30px source becomes 26px and a 16px source becomes 20px.
            paint.setTextSize(Math.max(10 * scale, Math.min(13 * scale, source.getTextSize())));
            paint.setColor(tone.ink);
            return paint;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                Paint.FontMetricsInt metrics) {
            Paint p = textPaint(paint);
            Paint.FontMetricsInt own = p.getFontMetricsInt();
            if (metrics != null) {
                // Widens the line metrics by 3dp above and below the badge's own text so the pill,
                // drawn 6dp taller than the text, is not clipped; larger existing values are kept.
                metrics.ascent = Math.min(metrics.ascent, own.ascent - Math.round(3 * density));
                metrics.top = Math.min(metrics.top, metrics.ascent);
                metrics.descent = Math.max(metrics.descent, own.descent + Math.round(3 * density));
                metrics.bottom = Math.max(metrics.bottom, metrics.descent);
            }
            // Uses the same 27dp extra as draw so the reserved width equals the painted width.
            return (int) Math.ceil(p.measureText(text, start, end) + 27 * density);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                float x, int top, int y, int bottom, Paint paint) {
            Paint p = textPaint(paint);
            Paint.FontMetrics m = p.getFontMetrics();
            float height = m.descent - m.ascent + 6 * density;
            float width = p.measureText(text, start, end) + 27 * density;
            float textBase = y;
            // Ascent is negative, so this is the vertical middle of the badge text relative to the
            // baseline; the pill and the icon are both centred on it.
            float center = textBase + (m.ascent + m.descent) / 2f;
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(tone.fill);
            canvas.drawRoundRect(x, center - height / 2f, x + width, center + height / 2f,
                    7 * density, 7 * density, fill);

            // The icon is centred 11dp from the left with a 4dp radius, spanning 7dp to 15dp,
            // clear of the text that starts at 21dp.
            float cx = x + 11 * density;
            float r = 4 * density;
            fill.setColor(tone.ink);
            fill.setStrokeWidth(1.4f * density);
            fill.setStrokeCap(Paint.Cap.ROUND);
            // The paint that drew the pill is reused in ink colour as a stroke, so every icon
            // below is an outline unless it switches style back.
            fill.setStyle(Paint.Style.STROKE);
            if (tone == Tone.SUCCESS) {
                Path path = new Path();
                path.moveTo(cx - r, center); path.lineTo(cx - r / 4f, center + .7f * r);
                path.lineTo(cx + r, center - .7f * r); canvas.drawPath(path, fill);
            } else if (tone == Tone.DANGER) {
                canvas.drawCircle(cx, center, r, fill);
                canvas.drawLine(cx, center - r / 2f, cx, center + r / 5f, fill);
                fill.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, center + .6f * r, .65f * density, fill);
            } else if (tone == Tone.NEUTRAL) {
                canvas.drawCircle(cx, center, r, fill);
                canvas.drawLine(cx - r / 2f, center, cx + r / 2f, center, fill);
            } else if (tone == Tone.WAITING) {
                canvas.drawCircle(cx, center, r, fill);
                canvas.drawLine(cx, center, cx, center - .6f * r, fill);
                canvas.drawLine(cx, center, cx + .5f * r, center + .3f * r, fill);
            } else if (tone == Tone.REVIEW) {
                canvas.drawRect(cx - .7f * r, center - r, cx + .7f * r, center + r, fill);
                canvas.drawLine(cx - .3f * r, center - .3f * r, cx + .3f * r, center - .3f * r, fill);
                canvas.drawLine(cx - .3f * r, center + .3f * r, cx + .3f * r, center + .3f * r, fill);
            } else {
                // ACTIVE, the only tone left, gets a 285-degree arc starting at 35 degrees, with a
                // short stroke near its gap.
                canvas.drawArc(cx - r, center - r, cx + r, center + r, 35, 285, false, fill);
                canvas.drawLine(cx + .7f * r, center - .7f * r, cx + .8f * r,
                        center + .1f * r, fill);
            }
            // The text shares the host line's baseline, so it aligns with the surrounding
            // characters.
            canvas.drawText(text, start, end, x + 21 * density, textBase, p);
        }
    }
}
