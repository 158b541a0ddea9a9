/*
 * Shows one transient message card pinned to the top of a FrameLayout and tints it by a tone
 * guessed from keywords in the text. show() trims the text and posts present() to the host view's
 * queue. present() builds the card once, repaints it, fades it in only when it is not already
 * showing, and schedules an auto-hide on a main-looper Handler. A second message that arrives
 * while the card is visible replaces the text and restarts the timer without animating again.
 * dismiss() fades the card out and then sets it to GONE unless another message has been presented
 * in the meantime.
 */
package com.solvizo.sharepoints;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AppNotice {
    /**
     * Tone codes that toneOf returns and paint reads; 0 is the neutral tone used when no keyword
     * matches.
     */
    private static final int SUCCESS = 1;
    private static final int WARN = 2;
    private static final int ERROR = 3;

    private final FrameLayout host;
    private final NativeDesign ui;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so that removeCallbacks can cancel the pending auto-hide that
     * postDelayed queued.
     */
    private final Runnable hide = this::dismiss;
    private LinearLayout card;
    private TextView mark;
    private TextView label;
    /**
     * True from the start of the entry animation until dismiss begins; present reads it to decide
     * between animating in and only refreshing the text.
     */
    private boolean showing;
    private int topInset;

    AppNotice(FrameLayout host, NativeDesign ui) {
        this.host = host;
        this.ui = ui;
    }

    /**
     * The inset is stored even before the card exists so that ensureCard can use it later; once
     * the card is built, its top margin is updated at once to the inset plus 10dp.
     */
    void setTopInset(int value) {
        topInset = value;
        if (card == null) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) card.getLayoutParams();
        params.topMargin = topInset + ui.dp(10);
        card.setLayoutParams(params);
    }

    void show(String text) {
        // Null or blank text returns without touching the card, and the trimmed text is what gets
        // shown and measured for the timeout.
        if (text == null || text.trim().isEmpty()) return;
        String message = text.trim();
        host.post(() -> present(message));
    }

    void release() {
        handler.removeCallbacks(hide);
        showing = false;
    }

    private void present(String text) {
        ensureCard();
        paint(toneOf(text));
        label.setText(text);
        // Raises the card above any views added to the host after it was built.
        card.bringToFront();
        card.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hide);
        // Cancelling stops a fade-out that is still running. dismiss has already cleared showing
        // by then, so the branch below fades the card in again from alpha 0.
        card.animate().cancel();
        if (!showing) {
            card.setAlpha(0f);
            card.setTranslationY(-ui.dp(10));
            card.animate().alpha(1f).translationY(0f).setDuration(220).start();
            showing = true;
        } else {
            card.setAlpha(1f);
            card.setTranslationY(0f);
        }
        // Longer messages stay up longer: a 23-character text hides after 3200 ms, and a
        // 22-character text hides after 2300 ms.
        handler.postDelayed(hide, text.length() > 22 ? 3200 : 2300);
    }

    private void dismiss() {
        // The guard makes a second call harmless, for example when a tap and the timer both reach
        // here.
        if (!showing || card == null) return;
        showing = false;
        // The end action checks showing again so that a card which present has made visible once
        // more is not hidden by a fade that was already under way.
        card.animate().alpha(0f).translationY(-ui.dp(8)).setDuration(180)
                .withEndAction(() -> { if (!showing && card != null) card.setVisibility(View.GONE); })
                .start();
    }

    /**
     * Builds the card, mark and label once and reuses them afterwards; present calls this before
     * paint and setText, which both need these views to exist.
     */
    private void ensureCard() {
        if (card != null) return;
        card = new LinearLayout(host.getContext());
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(ui.dp(12), ui.dp(12), ui.dp(16), ui.dp(12));
        card.setElevation(ui.dp(10));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            card.setOutlineSpotShadowColor(Color.argb(90, 80, 24, 16));
        }
        // Tapping the card cancels the timer first so that dismiss is not queued a second time.
        card.setOnClickListener(v -> {
            handler.removeCallbacks(hide);
            dismiss();
        });

        mark = new TextView(host.getContext());
        mark.setGravity(Gravity.CENTER);
        mark.setTextSize(15);
        mark.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        mark.setIncludeFontPadding(false);
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(ui.dp(32), ui.dp(32));
        card.addView(mark, markParams);

        label = new TextView(host.getContext());
        label.setTextColor(AppTheme.TEXT);
        label.setTextSize(14);
        label.setLineSpacing(ui.dp(2), 1f);
        label.setMaxLines(3);
        // A width of 0 with weight 1 lets the label take all the width left beside the 32dp mark.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelParams.leftMargin = ui.dp(10);
        card.addView(label, labelParams);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        params.leftMargin = ui.dp(16);
        params.rightMargin = ui.dp(16);
        params.topMargin = topInset + ui.dp(10);
        // The card is added in the GONE state and stays hidden until present makes it visible.
        card.setVisibility(View.GONE);
        host.addView(card, params);
    }

    /**
     * Picks an accent colour, a chip fill, a gradient start colour and a glyph for the tone. Any
     * unknown value, including 0, takes the last branch, which uses a white surface and "i". The
     * background runs left to right from the tinted surface to white, and the border is the accent
     * colour at alpha 28 out of 255.
     */
    private void paint(int tone) {
        int color;
        int soft;
        int surface;
        String icon;
        if (tone == SUCCESS) {
            color = AppTheme.GREEN;
            soft = Color.rgb(232, 248, 239);
            surface = Color.rgb(246, 252, 248);
            icon = "\u2713";
        } else if (tone == WARN) {
            color = AppTheme.ORANGE;
            soft = Color.rgb(255, 244, 230);
            surface = Color.rgb(255, 250, 245);
            icon = "!";
        } else if (tone == ERROR) {
            color = AppTheme.BRAND;
            soft = Color.rgb(255, 236, 234);
            surface = Color.rgb(255, 247, 246);
            icon = "!";
        } else {
            color = AppTheme.BRAND;
            soft = Color.rgb(255, 236, 234);
            surface = Color.WHITE;
            icon = "i";
        }
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[] {surface, Color.WHITE});
        background.setCornerRadius(ui.dp(18));
        background.setStroke(ui.dp(1), Color.argb(28, Color.red(color), Color.green(color), Color.blue(color)));
        card.setBackground(background);

        GradientDrawable chip = new GradientDrawable();
        chip.setShape(GradientDrawable.OVAL);
        chip.setColor(soft);
        mark.setBackground(chip);
        mark.setTextColor(color);
        mark.setText(icon);
    }

    /**
     * The first keyword list is checked before the second, so a text that contains words from both
     * lists is classed as ERROR. After that, any text containing 请 is classed as WARN, and
     * everything else gets the neutral tone 0.
     */
    private static int toneOf(String text) {
        if (has(text, "失败", "无法", "错误", "不可用", "尚未", "无效", "不能", "太短", "售罄", "不存在", "已超过")) {
            return ERROR;
        }
        if (has(text, "成功", "恭喜", "已复制", "已保存", "已更新", "已发送", "已发布", "已提交", "已完成",
                "到账", "已记录", "已同意", "已切换", "已置顶", "已取消", "已确认", "已开启", "已清除",
                "已创建", "已选", "已识别", "已同步", "已标记", "已撤回", "已退出", "奖励已")) {
            return SUCCESS;
        }
        return text.contains("请") ? WARN : 0;
    }

    /**
     * Plain substring matching that returns at the first value found in the text.
     */
    private static boolean has(String text, String... values) {
        for (String value : values) {
            if (text.contains(value)) return true;
        }
        return false;
    }
}
