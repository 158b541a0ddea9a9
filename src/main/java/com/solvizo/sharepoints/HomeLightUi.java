/*
 * Builds the home screen's views in code: a top bar with avatar and notification bell, a 12-cell
 * lottery ring around a center draw button, a scrolling notice strip, three activity chips, a
 * rotating promo bar, a daily sign-in card, a quick-entry grid and an invite banner. Sizes come
 * from NativeDesign and several step down on narrow screens. All timed motion runs on one
 * main-looper Handler; each feature posts its own Runnable when its view attaches and removes only
 * that Runnable on detach. LotteryBoard keeps the draw state: beginDrawPending spins while a
 * result is awaited, then spinTo lands on the result or cancelDrawPending aborts, and a generation
 * counter makes ticks from an earlier spin exit.
 */
package com.solvizo.sharepoints;

import android.animation.Animator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only the context, the NativeDesign helper and one Handler; each build method returns a new
 * view tree that registers its own attach and detach listeners for any Handler-driven motion.
 */
final class HomeLightUi {
    static final int BG          = AppTheme.BG;
    static final int CARD        = AppTheme.CARD;
    static final int TEXT        = AppTheme.TEXT;
    static final int LINK        = AppTheme.LINK;
    static final int SHADOW      = AppTheme.SHADOW;

    // ── 通用尺寸（按屏宽缩放） ──
    private int quickIconDp() {
        // Quick-entry icon size steps with screen width in dp: below 340 gives 38, 340 to 379
        // gives 40, 380 to 420 gives 42, above 420 gives 44; a 400dp screen passes both lower
        // checks and is not above 420, so it gets 42.
        int sw = ui.screenWidthDp();
        if (sw < 340) return 38;
        if (sw < 380) return 40;
        if (sw > 420) return 44;
        return 42;
    }

    private int lotteryIconDp() {
        // Prize-cell icon size: 28 below 340dp, 30 below 380dp, otherwise 32.
        int sw = ui.screenWidthDp();
        if (sw < 340) return 28;
        if (sw < 380) return 30;
        return 32;
    }

    private int cardRadius() {
        // Corner radius in dp used by sectionCard: 16 on screens narrower than 360dp, otherwise
        // 18.
        return ui.screenWidthDp() < 360 ? 16 : 18;
    }

    private final Context context;
    private final NativeDesign ui;
    /**
     * Bound to the main looper so posted ticks may touch views. The marquee, the promo rotation
     * and every LotteryBoard built here share it, so each removes only its own Runnable and never
     * clears the whole queue.
     */
    private final Handler animHandler = new Handler(Looper.getMainLooper());

    HomeLightUi(Context context, NativeDesign ui) {
        this.context = context;
        this.ui = ui;
    }

    /**
     * Returns pixels; every dp value in this class goes through NativeDesign's conversion.
     */
    int dp(float value) { return ui.dp(value); }

    // ── 卡片基础 ──
    LinearLayout sectionCard(int horizontalDp, int verticalDp) {
        // The same dp padding applies to both sides of each axis; the corner radius follows
        // cardRadius, so narrow screens get tighter corners.
        LinearLayout card = ui.vertical();
        card.setPadding(dp(horizontalDp), dp(verticalDp), dp(horizontalDp), dp(verticalDp));
        applyCardStyle(card, cardRadius());
        return card;
    }

    private void applyCardStyle(View view, float radiusDp) {
        ui.applyCard(view, radiusDp);
    }

    TextView title(String value, float size, boolean bold) {
        return ui.text(value, TEXT, size, bold);
    }

    TextView link(String value) {
        // Links are 13sp and bold in the theme link color.
        return ui.navigationText(value, LINK, 13, true);
    }

    // ── 动画工具 ──
    private void startPulse(View v, float from, float to, long duration) {
        v.setScaleX(1f);
        v.setScaleY(1f);
    }

    private void startBlink(View v, float fromAlpha, float toAlpha, long duration) {
        // A single fade-in, not a loop: the start alpha is clamped into 0.72 to 1 and animates to
        // full opacity over the scaled 220 ms. A fromAlpha of 0.45 therefore starts at 0.72. The
        // toAlpha and duration arguments do not change the result.
        if (v == null) return;
        // Alpha is reset before the reduced-motion check, so the early return still leaves the
        // view fully opaque.
        v.setAlpha(1f);
        if (MotionKit.reduced(context)) return;
        v.setAlpha(Math.max(0.72f, Math.min(1f, fromAlpha)));
        v.animate()
            .alpha(1f)
            .setDuration(MotionKit.scaled(context, 220))
            .setInterpolator(MotionKit.EASE_OUT)
            .start();
    }

    private void bindAnimatorLifecycle(View view, final Animator animator) {
        // Starts the animator on attach only if it has not started yet and the view is VISIBLE,
        // and cancels it on detach. The listener then removes itself, so re-attaching the same
        // view will not start the animator again.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                if (animator.isStarted()) return;
                if (v.getVisibility() == View.VISIBLE) animator.start();
            }

            @Override public void onViewDetachedFromWindow(View v) {
                animator.cancel();
                v.removeOnAttachStateChangeListener(this);
            }
        });
    }

    // ── 顶部用户栏 ──
    LinearLayout buildTopBar(NativeDesign.AvatarView avatar, String userName, int unreadCount, View.OnClickListener messages) {
        // One horizontal row: a 48dp avatar, a weighted name column, and a 48dp bell.
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);

        // 头像外包边软白胶囊
        FrameLayout avatarWrap = new FrameLayout(context);
        // The 2dp padding rings the 44dp avatar inside a 48dp card-styled frame, so the padding is
        // exactly the visible border.
        applyCardStyle(avatarWrap, 26);
        avatarWrap.setPadding(dp(2), dp(2), dp(2), dp(2));
        FrameLayout.LayoutParams avatarLp = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER);
        avatarWrap.addView(avatar, avatarLp);
        LinearLayout.LayoutParams avatarOuter = new LinearLayout.LayoutParams(dp(48), dp(48));
        row.addView(avatarWrap, avatarOuter);

        LinearLayout names = ui.vertical();
        names.setGravity(Gravity.CENTER_VERTICAL);
        // A null, empty or whitespace-only name falls back to a generic user label; any other name
        // is shown trimmed on a single line.
        String name = userName == null || userName.trim().isEmpty() ? "用户" : userName.trim();
        TextView greet = ui.text(name, TEXT, ui.screenWidthDp() < 360 ? 15 : 16, true);
        greet.setMaxLines(1);
        names.addView(greet);
        TextView sub = ui.text("欢迎回来，开启美好一天", AppTheme.MUTED, 11, false);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(2);
        names.addView(sub, subLp);
        startBlink(sub, 0.55f, 1f, 1400);
        // Zero width with weight 1 gives the name column all the space between avatar and bell, so
        // a long name cannot push the bell out of the row.
        LinearLayout.LayoutParams namesLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        namesLp.leftMargin = dp(10);
        row.addView(names, namesLp);

        // 消息按钮：暖白渐变胶囊 + 描边 + 通知图标
        FrameLayout bell = new FrameLayout(context);
        // The string tag lets other code find the bell with findViewWithTag.
        bell.setTag("homeNotificationButton");
        // The spoken label carries the count when there is unread mail; for 3 unread it ends with
        // the "3条未读" phrase, and 0 or less uses the no-unread wording.
        bell.setContentDescription(unreadCount > 0 ? "消息通知，" + unreadCount + "条未读" : "消息通知，暂无未读");
        bell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        bell.setFocusable(true);
        // Warm two-stop gradient running from top-left to bottom-right with a 16dp corner and a
        // 1dp stroke.
        GradientDrawable bellBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{Color.rgb(255, 252, 247), Color.rgb(255, 237, 220)});
        bellBg.setCornerRadius(dp(16));
        bellBg.setStroke(dp(1), Color.rgb(244, 216, 192));
        // The ripple has no mask layer, so it is clipped to the rounded gradient beneath it, and
        // its tint is a faint orange.
        bell.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(28, 225, 90, 35)), bellBg, null));
        ui.bindClick(bell, messages);

        int bellIconDp = ui.screenWidthDp() < 360 ? 26 : 28;
        ImageView notificationIcon = new ImageView(context);
        notificationIcon.setImageResource(R.drawable.ic_home_notification);
        notificationIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon is hidden from accessibility because the bell frame already carries the spoken
        // label.
        notificationIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams niLp = new FrameLayout.LayoutParams(dp(bellIconDp), dp(bellIconDp), Gravity.CENTER);
        bell.addView(notificationIcon, niLp);

        // The badge is added only for a positive count; zero or negative counts leave just the
        // icon.
        if (unreadCount > 0) {
            CountBadgeView badge = new CountBadgeView(context, unreadCount);
            FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            badgeLp.gravity = Gravity.TOP | Gravity.END;
            badgeLp.topMargin = dp(2);
            badgeLp.rightMargin = dp(2);
            bell.addView(badge, badgeLp);
        }
        row.addView(bell, new LinearLayout.LayoutParams(dp(48), dp(48)));
        return row;
    }

    // ── 抽奖主区 ──
    LotteryBoard buildLotteryBlock(JSONObject activity, String baseUrl, View.OnClickListener draw, View.OnClickListener rules) {
        // The card holds a square 4×4 grid and a rules link under it, and the method returns the
        // LotteryBoard that drives the highlight.
        LinearLayout card = sectionCard(10, 10);
        // Margin around every grid cell: 4dp on narrow screens, otherwise 5dp.
        int m = ui.screenWidthDp() < 360 ? dp(4) : dp(5);
        JSONArray prizes = activity.optJSONArray("prizes");
        // The board is live only with a positive id and exactly 12 prizes. Anything else gives 12
        // empty cells, a placeholder button label, and participation switched off.
        boolean activeLottery = activity.optLong("id") > 0 && prizes != null && prizes.length() == 12;
        SquareFrame frame = new SquareFrame(context);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        grid.setRowCount(4);
        grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        grid.setUseDefaultMargins(false);

        // Clockwise ring on the 4×4 grid as {row, col}. Index 0 is the top-left corner, 0 to 3 run
        // along the top, 4 to 6 go down the right edge, 7 to 9 run back along the bottom, and 10
        // and 11 go up the left. Adding 1 to a highlight index therefore moves clockwise, and the
        // inner 2×2 stays free for the center button.
        int[][] pos = {{0,0},{0,1},{0,2},{0,3},{1,3},{2,3},{3,3},{3,2},{3,1},{3,0},{2,0},{1,0}};
        String drawPriceDisplay = activity.optString("drawPrice", "");
        // A live board uses the server's button text. Blank text is derived from drawPrice: 0
        // gives a free-draw label, otherwise the raw drawPrice string plus a price suffix, so "2"
        // becomes "2元抽奖". A missing or non-numeric drawPrice reads as NaN, which is never 0, so it
        // takes the priced form.
        String drawButtonText = activeLottery ? activity.optString("buttonText", "") : "暂无活动";
        if (activeLottery && drawButtonText.trim().isEmpty()) {
            drawButtonText = activity.optDouble("drawPrice") == 0d
                ? "免费抽奖"
                : drawPriceDisplay + "元抽奖";
        }
        // Only the exact label "1元抽手机" at price 1 is rewritten, into the form with the Chinese
        // numeral.
        if (activeLottery
            && activity.optDouble("drawPrice") == 1d
            && "1元抽手机".equals(drawButtonText)) {
            drawButtonText = "一元抽手机";
        }

        // —— 中心抽奖按钮（跨 2x2） ——
        View centerBtn = buildCenterButton(drawButtonText, draw);
        String centerIconUrl = activity.optString("centerIconUrl", "");
        if (!centerIconUrl.isEmpty()) {
            // buildCenterButton never sets this tag, so the gift view must carry it itself for the
            // lookup to return a view.
            LotteryGiftIcon gift = centerBtn.findViewWithTag("lottery_gift_icon");
            // A path starting with "/" is joined to baseUrl after one trailing slash is removed
            // from the base, so a base ending in "/" and "/img/a.png" yield a single slash between
            // them. Any other value is used unchanged.
            gift.setCustomArtwork(centerIconUrl.startsWith("/")
                ? baseUrl.replaceAll("/$", "") + centerIconUrl : centerIconUrl);
        }
        TextView centerLabel = centerBtn.findViewWithTag("lottery_center_label");
        // The center button covers rows 1 and 2 and columns 1 and 2.
        grid.addView(centerBtn, cellSpec(1, 2, 1, 2, m));

        List<View> cells = new ArrayList<>();
        // For each slot, all prizes are scanned and the first one whose slotIndex matches is used;
        // a missing or unmatched slot keeps an empty object and renders an empty cell. The cells
        // list follows slot order, so LotteryBoard's highlight indices are slot numbers.
        for (int i = 0; i < 12; i++) {
            JSONObject prize = new JSONObject();
            if (activeLottery) {
                for (int j = 0; j < prizes.length(); j++) {
                    JSONObject p = prizes.optJSONObject(j);
                    if (p != null && p.optInt("slotIndex", -1) == i) { prize = p; break; }
                }
            }
            View cell = buildManagedPrizeCell(prize, baseUrl, lotteryIconDp());
            cells.add(cell);
            grid.addView(cell, cellSpec(pos[i][0], 1, pos[i][1], 1, m));
        }
        // Both result-cell indices are passed as 0, so cellIndexForResult returns slot 0 for
        // either outcome.
        LotteryBoard board = new LotteryBoard(card, centerBtn, centerLabel, cells, animHandler, 0, 0, drawButtonText);
        // Drawing needs a live board and remainingToday above 0. A missing remainingToday counts
        // as 1 and so still allows a draw.
        board.setParticipationAllowed(activeLottery && activity.optInt("remainingToday", 1) > 0);
        // This must come after setParticipationAllowed, which rewrites the center label with the
        // button text; doing it earlier would lose the used-up label.
        if (activeLottery && activity.optInt("remainingToday", 1) <= 0) centerLabel.setText("今日已参与");
        if (activeLottery) {
            // Only live boards get the listener. On detach the board stops its ticks and runs any
            // pending result callback, then the listener removes itself, so re-attaching the card
            // does not call startIdle again.
            card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {
                    board.startIdle();
                }

                @Override public void onViewDetachedFromWindow(View v) {
                    board.detached();
                    v.removeOnAttachStateChangeListener(this);
                }
            });
        }
        // The grid fills the SquareFrame, whose height equals its width, so the four rows and four
        // columns share a square.
        frame.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        card.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The link shows rule text on a live board and a no-activity message otherwise; both call
        // the same rules listener.
        TextView ruleLink = link(activeLottery ? "活动规则  >" : "暂无进行中的抽奖活动");
        ruleLink.setTextSize(12);
        ruleLink.setPadding(dp(4), dp(10), 0, dp(2));
        ui.bindClick(ruleLink, rules);
        card.addView(ruleLink);
        return board;
    }

    private View buildManagedPrizeCell(JSONObject prize, String baseUrl, int iconDp) {
        // The name label takes up to two lines and is followed by an icon only when iconUrl is
        // non-empty, so an empty prize object gives a blank cell.
        LinearLayout cell = ui.vertical();
        cell.setGravity(Gravity.CENTER);
        // Each cell gets its own background object, because applyHighlight changes the stroke and
        // fill of one cell at a time.
        cell.setBackground(prizeCellBg());
        cell.setPadding(dp(2), dp(4), dp(2), dp(3));

        String name = prize.optString("name", "");
        TextView label = ui.text(name, Color.rgb(140, 60, 48), ui.screenWidthDp() < 360 ? 9 : 10, false);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        cell.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        String url = prize.optString("iconUrl", "");
        if (!url.isEmpty()) {
            NativeDesign.ProductImageView image = new NativeDesign.ProductImageView(context, name);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription(name + "奖项图标");
            // Relative icon paths are joined to baseUrl in the same way as the center artwork.
            image.load(url.startsWith("/") ? baseUrl.replaceAll("/$", "") + url : url);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                dp(iconDp), dp(iconDp));
            cell.addView(image, lp);
        }
        cell.setContentDescription(name);
        return cell;
    }

    private View buildCenterButton(String drawButtonText, View.OnClickListener draw) {
        // A transparent frame with the gift filling it, and a text block pinned to the bottom. The
        // gift's bottom margin keeps it above the text.
        FrameLayout drawBtn = new FrameLayout(context);
        drawBtn.setTag("lottery_center_button");
        drawBtn.setBackgroundColor(Color.TRANSPARENT);
        ui.bindClick(drawBtn, draw);
        drawBtn.setClickable(true);
        // 上方留给礼盒图标，底部显示按钮文字和提示。
        float tSize = ui.screenWidthDp() < 360 ? 18 : 21;

        LinearLayout textWrap = ui.vertical();
        textWrap.setGravity(Gravity.CENTER);
        textWrap.setPadding(dp(3), 0, dp(3), dp(5));

        LotteryGiftIcon gift = new LotteryGiftIcon(context);
        FrameLayout.LayoutParams giftLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A label longer than 6 characters is taken to wrap onto two lines.
        int textLines = drawButtonText != null && drawButtonText.length() > 6 ? 2 : 1;
        // This starting margin reserves room for the text before the first layout: font scale ×
        // text size × lines + 32, used as dp. At scale 1.0 with 21sp on one line that is 53dp. The
        // layout listener below replaces it with the measured height.
        giftLp.bottomMargin = dp(context.getResources().getConfiguration().fontScale * tSize * textLines + 32);
        giftLp.topMargin = dp(3);
        drawBtn.addView(gift, giftLp);

        TextView btnText = ui.text(drawButtonText == null || drawButtonText.isEmpty() ? "抽奖" : drawButtonText,
            AppTheme.BRAND_DEEP, tSize, true);
        // buildLotteryBlock finds this label by tag and hands it to LotteryBoard.
        btnText.setTag("lottery_center_label");
        btnText.setGravity(Gravity.CENTER);
        btnText.setIncludeFontPadding(false);
        btnText.setMaxLines(2);
        btnText.setEllipsize(TextUtils.TruncateAt.END);
        btnText.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        textWrap.addView(btnText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView subText = ui.text("点击礼盒 · 开启惊喜", Color.rgb(169, 99, 43), 9, false);
        subText.setGravity(Gravity.CENTER);
        subText.setIncludeFontPadding(false);
        subText.setPadding(0, dp(4), 0, 0);
        textWrap.addView(subText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams wrapLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        drawBtn.addView(textWrap, wrapLp);
        // After each layout the gift's bottom margin becomes the text block's real height plus
        // 5dp. The inequality check skips re-setting an unchanged margin, which would otherwise
        // request layout on every pass, and zero-height passes are ignored.
        textWrap.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int shift = bottom - top + dp(5);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) gift.getLayoutParams();
            if (bottom > top && lp.bottomMargin != shift) {
                lp.bottomMargin = shift;
                gift.setLayoutParams(lp);
            }
        });
        return drawBtn;
    }

    private GridLayout.LayoutParams cellSpec(int row, int rowSpan, int col, int colSpan, int margin) {
        // FILL with weight 1 on both axes, plus zero width and height below, makes GridLayout
        // share the square evenly instead of sizing cells to their content; the spans let the
        // center take 2×2.
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
            GridLayout.spec(row, rowSpan, GridLayout.FILL, 1f),
            GridLayout.spec(col, colSpan, GridLayout.FILL, 1f));
        lp.width = 0;
        lp.height = 0;
        lp.setMargins(margin, margin, margin, margin);
        return lp;
    }

    private GradientDrawable prizeCellBg() {
        // A new instance on every call; if one drawable were shared, a highlight change would
        // repaint every cell.
        GradientDrawable g = new GradientDrawable();
        g.setColor(AppTheme.PROMO_BG);
        g.setCornerRadius(dp(10));
        g.setStroke(dp(1), Color.argb(36, 225, 37, 27));
        return g;
    }

    // ── 平台公告轮播 ──
    View buildNoticeTicker(String notices, View.OnClickListener click) {
        // A rounded strip with a light fill: tag, horizontally scrolling text, and a small
        // trailing badge.
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(10), dp(8), dp(10));
        // 公告条：浅色底 + 淡红描边
        GradientDrawable tickerBg = new GradientDrawable();
        tickerBg.setColor(AppTheme.PROMO_BG);
        tickerBg.setCornerRadius(dp(12));
        tickerBg.setStroke(dp(1), Color.argb(40, 225, 37, 27));
        row.setBackground(tickerBg);
        // The click is optional; a null listener leaves the strip without a click handler.
        if (click != null) ui.bindClick(row, click);

        TextView tag = ui.text("公告", Color.WHITE, 10, true);
        tag.setPadding(dp(6), dp(2), dp(6), dp(2));
        GradientDrawable tBg = new GradientDrawable();
        tBg.setColor(AppTheme.BRAND);
        tBg.setCornerRadius(dp(6));
        tag.setBackground(tBg);
        row.addView(tag);
        startPulse(tag, 0.92f, 1.08f, 800);

        // A null or blank notice shows a placeholder message.
        String value = notices == null || notices.trim().isEmpty()
            ? "暂无平台公告" : notices.trim();
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setFillViewport(false);
        // The notice is written twice with a spacer, which roughly doubles the text width; the
        // marquee moves only when the text is wider than its scroll view.
        TextView text = ui.text(value + "     " + value, AppTheme.TEXT, 12, false);
        text.setSingleLine(true);
        text.setHorizontallyScrolling(true);
        text.setPadding(dp(8), 0, dp(8), 0);
        scroll.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        scrollLp.leftMargin = dp(6);
        row.addView(scroll, scrollLp);
        startMarquee(scroll, text);

        TextView more = ui.text("HOT", Color.WHITE, 9, true);
        more.setPadding(dp(5), dp(2), dp(5), dp(2));
        GradientDrawable moreBg = new GradientDrawable();
        moreBg.setColor(AppTheme.ORANGE);
        moreBg.setCornerRadius(dp(6));
        more.setBackground(moreBg);
        LinearLayout.LayoutParams moreLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        moreLp.leftMargin = dp(4);
        row.addView(more, moreLp);
        startBlink(more, 0.45f, 1f, 600);
        return row;
    }

    private void startMarquee(final HorizontalScrollView scroll, final TextView text) {
        // 用 postDelayed 逐步滚动，detach 时取消回调
        final Runnable[] tick = new Runnable[1];
        tick[0] = new Runnable() {
            @Override public void run() {
                // Once detached, the loop stops without posting again; the attach listener starts
                // a new one.
                if (!scroll.isAttachedToWindow()) return;
                // 不在屏幕上时不滚动，稍后再检查
                if (!scroll.getGlobalVisibleRect(new Rect())) {
                    animHandler.postDelayed(this, 600);
                    return;
                }
                int maxOffset = Math.max(0, text.getWidth() - scroll.getWidth());
                // When the text fits there is nothing to scroll; it checks again in 400 ms, since
                // widths can change after a later layout.
                if (maxOffset <= 0) {
                    animHandler.postDelayed(this, 400);
                    return;
                }
                int next = scroll.getScrollX() + Math.max(1, dp(1.2f));
                if (next >= maxOffset) next = 0;
                scroll.scrollTo(next, 0);
                animHandler.postDelayed(this, 64);
            }
        };
        scroll.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                // Removing before posting keeps repeated attach events from running two loops at
                // once.
                animHandler.removeCallbacks(tick[0]);
                animHandler.postDelayed(tick[0], 500);
            }

            @Override public void onViewDetachedFromWindow(View v) {
                animHandler.removeCallbacks(tick[0]);
            }
        });
        // Covers a scroll view that is already attached when this runs, since its attach callback
        // would not fire again.
        if (scroll.isAttachedToWindow()) animHandler.postDelayed(tick[0], 500);
    }

    // ── 活动条 ──
    View buildActivityStrip(String seckillBody,
                            String redpacketBody,
                            String eventBody,
                            View.OnClickListener seckill,
                            View.OnClickListener redpacket,
                            View.OnClickListener events) {
        // Both the red-packet and event chips default to the claimable action label.
        return buildActivityStrip(seckillBody, redpacketBody, eventBody, seckill, redpacket, events, "领取", "领取");
    }

    View buildActivityStrip(String seckillBody,
                            String redpacketBody,
                            String eventBody,
                            View.OnClickListener seckill,
                            View.OnClickListener redpacket,
                            View.OnClickListener events,
                            String redpacketAction,
                            String eventAction) {
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER);
        // 0元购 / 红包 / 活动 从品牌红顺延到暖橙
        View zero = activityChip("0元购", seckillBody, AppTheme.BRAND, seckill);
        View red = activityChip("红包", redpacketBody, AppTheme.ORANGE, redpacket);
        View event = activityChip("活动", eventBody, Color.rgb(255, 140, 40), events);
        // Only these two chips get a state; the 0元购 chip keeps its default link line.
        setActivityState(red, redpacketAction);
        setActivityState(event, eventAction);
        // 活动入口单独打标签，便于按 tag 查找
        event.setTag("home_activity_entry");
        event.setOnClickListener(events);
        event.setClickable(true);
        event.setContentDescription("活动中心，" + eventAction);
        row.addView(zero, activityChipLp(0));
        row.addView(red, activityChipLp(1));
        row.addView(event, activityChipLp(2));
        // Starts with the chips hidden; they appear on the first attach.
        playStaggerEnter(row, new View[]{zero, red, event});
        return row;
    }

    private void setActivityState(View chip, String action) {
        // Works by child position as activityChip builds it: 0 is the title row, 1 the subtitle, 2
        // the link line. The action text replaces the link line. Any action other than exactly
        // "领取" turns it grey and removes the chip's click.
        if (!(chip instanceof LinearLayout)) return;
        LinearLayout column = (LinearLayout) chip;
        TextView state = (TextView) column.getChildAt(column.getChildCount() - 1);
        state.setText(action);
        boolean claimable = "领取".equals(action);
        state.setTextColor(claimable ? AppTheme.BRAND : Color.rgb(138, 128, 118));
        if (!claimable) {
            chip.setOnClickListener(null);
            chip.setClickable(false);
        }
        chip.setContentDescription(((TextView) column.getChildAt(1)).getText() + "，" + action);
    }

    // ── 活动条首次出现：错开入场（translateY + alpha） ──
    private void playStaggerEnter(View container, final View[] chips) {
        // With reduced motion the chips keep their normal alpha and position.
        if (MotionKit.reduced(context)) return;
        // Hidden and moved down 16dp before attach, so the first frame does not show them in their
        // final place.
        for (View v : chips) { v.setAlpha(0f); v.setTranslationY(dp(16)); }
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                // Chips start 0, 60 and 120 ms apart, each fading and rising over the scaled 220
                // ms.
                for (int i = 0; i < chips.length; i++) {
                    chips[i].animate().alpha(1f).translationY(0f)
                        .setStartDelay(i * 60L)
                        .setDuration(MotionKit.scaled(context, 220))
                        .setInterpolator(MotionKit.EASE_OUT).start();
                }
            }

            @Override public void onViewDetachedFromWindow(View v) {
                // The listener removes itself on the first detach, so the entrance plays once per
                // strip.
                v.removeOnAttachStateChangeListener(this);
            }
        });
    }

    private LinearLayout.LayoutParams activityChipLp(int i) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // The first chip has no left margin; the others get 8dp.
        if (i > 0) lp.leftMargin = dp(8);
        return lp;
    }

    private View activityChip(String title, String body, int color, View.OnClickListener click) {
        LinearLayout col = ui.vertical();
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(10), dp(10), dp(10), dp(10));
        // Rounded card background with a 1dp stroke in place of elevation.
        col.setBackground(new ShadowCardDrawable(dp(12), dp(1), CARD, 1, AppTheme.STROKE, dp(1)));
        col.setElevation(dp(0));
        ui.bindClick(col, click);
        MotionKit.attachPress(col, 0.97f);

        LinearLayout titleRow = ui.horizontal();
        titleRow.setGravity(Gravity.CENTER);

        // The icon follows the title: "0元购" or "秒杀" gives kind 0, "红包" gives 1, and any other
        // title gives 2.
        int promoKind = "0元购".equals(title) || "秒杀".equals(title) ? 0 : ("红包".equals(title) ? 1 : 2);
        int promoIcon = promoKind == 0 ? R.drawable.ic_home_seckill
            : promoKind == 1 ? R.drawable.ic_home_redpacket : R.drawable.ic_home_event;
        titleRow.addView(new PromoMotionIcon(context, promoIcon, promoKind), new LinearLayout.LayoutParams(
            dp(29), dp(29)));
        TextView titleView = ui.text(title, color, 12, true);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.leftMargin = dp(4);
        titleRow.addView(titleView, tlp);
        // The title row has a fixed 29dp height, the same as the icon, so chips with different
        // titles line up.
        col.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(29)));

        // A null or empty body shows a default promo line.
        String value = body == null || body.isEmpty() ? "限时福利进行中" : body;
        TextView subtitle = ui.textSingleLine(value, TEXT, 12, true);
        subtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.topMargin = dp(6);
        col.addView(subtitle, slp);
        TextView go = ui.navigationText("去看看 ›", color, 11, false);
        go.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        glp.topMargin = dp(4);
        col.addView(go, glp);
        return col;
    }

    // ── 全局宣传轮播横条 ──
    View buildPromoSwitcher(JSONArray promos) {
        // A gradient bar showing one promo body at a time, cross-fading to the next every 2.6
        // seconds while attached.
        FrameLayout bar = new FrameLayout(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        bg.setColors(new int[]{AppTheme.BRAND_SOFT, AppTheme.BRAND_DEEP});
        bg.setCornerRadius(dp(12));
        bar.setBackground(bg);
        bar.setPadding(dp(14), dp(12), dp(14), dp(12));

        TextView tv = ui.text("", Color.WHITE, 13, true);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 取 promos[].body 文本做轮播
        List<String> texts = new ArrayList<>();
        // Only object entries with a non-blank body are kept. A null array is not handled and
        // would throw here.
        for (int i = 0; i < promos.length(); i++) {
            JSONObject it = promos.optJSONObject(i);
            if (it == null) continue;
            String b = it.optString("body").trim();
            if (!b.isEmpty()) texts.add(b);
        }
        // With no usable text the bar is GONE, but the caller still gets a view and no timer is
        // set up.
        if (texts.isEmpty()) {
            bar.setVisibility(View.GONE);
            return bar;
        }
        final String[] values = texts.toArray(new String[0]);
        final int[] idx = {0};
        tv.setText(values[0]);
        final Runnable[] tick = new Runnable[1];
        // Each tick moves the index on modulo the count (0, 1, 2, 0 for three texts), fades out
        // over 220 ms, swaps the text when the fade ends, fades back in, and posts the next tick
        // 2.6 seconds later. A single text still fades out and back in each time.
        tick[0] = () -> {
            if (!bar.isAttachedToWindow()) return;
            idx[0] = (idx[0] + 1) % values.length;
            tv.animate().alpha(0f).setDuration(220).withEndAction(() -> {
                tv.setText(values[idx[0]]);
                tv.animate().alpha(1f).setDuration(220).start();
            }).start();
            animHandler.postDelayed(tick[0], 2600);
        };
        bar.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                animHandler.removeCallbacks(tick[0]);
                // After an attach, the first switch comes 1.8 seconds later.
                animHandler.postDelayed(tick[0], 1800);
            }

            @Override public void onViewDetachedFromWindow(View v) {
                animHandler.removeCallbacks(tick[0]);
            }
        });
        startPulse(bar, 0.99f, 1.015f, 1600);
        return bar;
    }

    // ── 签到卡 ──
    View buildSignBar(long reward, boolean signedToday, View.OnClickListener click) {
        // A header with the sign action and a row of seven day cells that all show the same
        // reward.
        LinearLayout card = sectionCard(12, 12);

        LinearLayout head = ui.horizontal();
        head.setGravity(Gravity.CENTER_VERTICAL);
        int iconPx = ui.screenWidthDp() < 360 ? 26 : 30;
        // The calendar icon appears only when that asset exists.
        if (HomeAssets.has(context, "home_icon_calendar")) {
            View iv = HomeAssets.iconView(context, "home_icon_calendar", iconPx, ui);
            head.addView(iv, new LinearLayout.LayoutParams(dp(iconPx + 2), dp(iconPx + 2)));
        }
        TextView t = title("每日签到", ui.screenWidthDp() < 360 ? 14 : 15, true);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tlp.leftMargin = dp(8);
        head.addView(t, tlp);
        TextView action = link(signedToday ? "已签到  >" : "立即签到  >");
        action.setTextColor(signedToday ? AppTheme.MUTED : AppTheme.BRAND);
        action.setGravity(Gravity.CENTER);
        action.setPadding(dp(12), 0, dp(8), 0);
        // A 44dp minimum keeps the small link large enough to tap.
        action.setMinimumHeight(dp(44));
        action.setContentDescription(signedToday ? "查看每日签到" : "立即签到");
        ui.bindClick(action, click);
        // Both the whole header row and the action link call the same click listener.
        ui.bindClick(head, click);
        head.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        if (!signedToday) startBlink(action, 0.45f, 1f, 900);
        card.addView(head);

        // A reward of zero or less shows "+0".
        String rewardText = reward > 0 ? "+" + reward : "+0";
        LinearLayout daysRow = ui.horizontal();
        daysRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams droLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        droLp.topMargin = dp(12);
        card.addView(daysRow, droLp);

        int dayMargin = ui.screenWidthDp() < 360 ? 3 : 4;
        // Seven cells; cell 0 is always today. The filled badge comes from i <= 2, so the first
        // three cells use the brand gradient. Today's badge shows a check after signing and 1
        // before; the other days show their day number.
        for (int i = 0; i < 7; i++) {
            boolean today = i == 0;
            boolean signed = i <= 2;
            boolean todaySigned = today && signedToday;
            String day = today ? "今天" : (i + 1) + "天";
            String badge = today ? (todaySigned ? "✓" : "1") : String.valueOf(i + 1);
            View cell = buildSignDayCell(badge, day, rewardText, today, signed, todaySigned);
            if (today && !signedToday) {
                startPulse(cell, 0.96f, 1.05f, 1000);
            }
            daysRow.addView(cell, signDayCellParams(i, dayMargin));
        }
        return card;
    }

    private LinearLayout.LayoutParams signDayCellParams(int i, int margin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (i > 0) lp.leftMargin = dp(margin);
        return lp;
    }

    private View buildSignDayCell(String badge, String day, String reward, boolean today, boolean signed, boolean todaySigned) {
        // Today's cell has the promo fill and a 1.5dp brand stroke; every other day gets the field
        // fill and a faint stroke.
        LinearLayout cell = ui.vertical();
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(dp(2), dp(6), dp(2), dp(6));
        cell.setMinimumHeight(dp(72));

        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(10));
        if (today) {
            g.setColor(AppTheme.PROMO_BG);
            g.setStroke(dp(1.5f), AppTheme.BRAND);
        } else {
            g.setColor(AppTheme.FIELD_BG);
            g.setStroke(dp(1), Color.argb(24, 0, 0, 0));
        }
        cell.setBackground(g);

        TextView badgeView = ui.text(badge, Color.WHITE, 10, true);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setMinimumWidth(dp(22));
        badgeView.setMinimumHeight(dp(22));
        badgeView.setPadding(dp(6), dp(2), dp(6), dp(2));
        GradientDrawable badgeShape = new GradientDrawable();
        badgeShape.setCornerRadius(dp(11));
        // Filled cells get a white number on the brand gradient; unfilled ones replace the white
        // with grey text on a grey pill.
        if (signed || todaySigned) {
            badgeShape.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            badgeShape.setColors(new int[]{AppTheme.BRAND_SOFT, AppTheme.BRAND_DEEP});
        } else {
            badgeShape.setColor(Color.rgb(220, 222, 228));
            badgeView.setTextColor(Color.rgb(140, 148, 165));
        }
        badgeView.setBackground(badgeShape);
        cell.addView(badgeView);

        // Day and reward text share one size: 9 on narrow screens, otherwise 10.
        float daySize = ui.screenWidthDp() < 360 ? 9 : 10;
        TextView dayView = ui.text(day, today ? TEXT : Color.rgb(100, 110, 128), daySize, today);
        dayView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlp.topMargin = dp(4);
        cell.addView(dayView, dlp);

        TextView rewardView = ui.text(reward, today ? AppTheme.BRAND : Color.rgb(130, 138, 155), daySize, false);
        rewardView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = dp(2);
        cell.addView(rewardView, rlp);
        return cell;
    }

    // ── 快速入口 ──
    View buildQuickGrid(String[][] labels, View.OnClickListener[] clicks, View.OnClickListener adTasks) {
        // A header with an accent bar and an ad-task link, then four rows of three entry cells.
        LinearLayout card = sectionCard(12, 14);
        LinearLayout head = ui.horizontal();
        head.setGravity(Gravity.CENTER_VERTICAL);
        // 区块左侧品牌色短条
        View accent = new View(context);
        GradientDrawable ab = new GradientDrawable();
        ab.setColor(AppTheme.BRAND);
        ab.setCornerRadius(dp(2));
        accent.setBackground(ab);
        head.addView(accent, new LinearLayout.LayoutParams(dp(4), dp(14)));
        TextView headTitle = title("快速入口", ui.screenWidthDp() < 360 ? 15 : 16, true);
        LinearLayout.LayoutParams htlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        htlp.leftMargin = dp(8);
        head.addView(headTitle, htlp);
        TextView adLink = ui.navigationText("广告任务", AppTheme.BRAND, 12, true);
        adLink.setContentDescription("观看广告任务");
        adLink.setMinHeight(dp(44));
        adLink.setGravity(Gravity.CENTER);
        ui.bindClick(adLink, adTasks);
        head.addView(adLink);
        LinearLayout.LayoutParams headLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headLp.bottomMargin = dp(12);
        card.addView(head, headLp);

        int iconPx = quickIconDp();
        // 进场打散 —— 前 6 个按 80ms 递增延迟渐入
        int topMargin = ui.screenWidthDp() < 360 ? 6 : 8;
        // Reads exactly 12 label pairs and 12 listeners in row-major order; each pair is {icon
        // asset key, label}, and shorter arrays throw.
        for (int row = 0; row < 4; row++) {
            LinearLayout r = ui.horizontal();
            for (int col = 0; col < 3; col++) {
                int idx = row * 3 + col;
                String[] lab = labels[idx];
                View quickCell = quickCell(lab[0], lab[1], clicks[idx], iconPx);
                // Only the first six cells (top two rows) start hidden at 85% scale and grow in on
                // attach, with delays of index × 80 ms (0 to 400 ms) and 360 ms each.
                if (idx < 6) {
                    quickCell.setAlpha(0f);
                    quickCell.setScaleX(0.85f);
                    quickCell.setScaleY(0.85f);
                    final int dd = idx * 80;
                    quickCell.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override public void onViewAttachedToWindow(View v) {
                            v.animate().alpha(1f).scaleX(1f).scaleY(1f)
                                .setStartDelay(dd).setDuration(360).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                        }

                        @Override public void onViewDetachedFromWindow(View v) {
                            // The listener removes itself after the first detach, so the entrance
                            // runs only once.
                            v.removeOnAttachStateChangeListener(this);
                        }
                    });
                }
                r.addView(quickCell, gridCellParams(col));
            }
            // The first row has no top margin; later rows are spaced 6 or 8dp apart.
            card.addView(r, row == 0 ? matchWrap() : topMargin(topMargin));
        }
        return card;
    }

    private LinearLayout quickCell(String iconKey, String label, View.OnClickListener click, int iconPx) {
        // The icon appears only when the asset exists, with the label 6dp below it; the cell's
        // background is the plain card color.
        LinearLayout cell = ui.vertical();
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setBackgroundColor(CARD);
        cell.setPadding(dp(2), dp(4), dp(2), dp(2));
        ui.bindClick(cell, click);
        if (HomeAssets.has(context, iconKey)) {
            cell.addView(HomeAssets.iconView(context, iconKey, iconPx, ui));
        }
        float ls = ui.screenWidthDp() < 360 ? 10.5f : 11.5f;
        TextView t = ui.text(label, TEXT, ls, false);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dp(6);
        cell.addView(t, tlp);
        return cell;
    }

    // ── 邀请横幅 ──
    View buildInviteBanner(View.OnClickListener invite) {
        // adjustViewBounds lets the banner take the full width and a height set by the image's
        // aspect ratio.
        ImageView iv = new ImageView(context);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setBackgroundColor(Color.TRANSPARENT);
        HomeAssets.bind(iv, context, "home_banner_invite");
        ui.bindClick(iv, invite);
        iv.setContentDescription("邀请好友一起参与");
        LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ivlp.topMargin = dp(4);
        iv.setLayoutParams(ivlp);
        startPulse(iv, 0.985f, 1.015f, 1800);
        return iv;
    }

    private LinearLayout.LayoutParams gridCellParams(int col) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // Columns after the first get a gap of 4dp on narrow screens, otherwise 6dp.
        if (col > 0) lp.leftMargin = dp(ui.screenWidthDp() < 360 ? 4 : 6);
        return lp;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams topMargin(int dpValue) {
        LinearLayout.LayoutParams lp = matchWrap();
        lp.topMargin = dp(dpValue);
        return lp;
    }

    /**
     * Forces a square: when the width is bounded, both self and children are measured exactly
     * width × width, so a 320px width gives 320×320 whatever the height spec says. Only an
     * UNSPECIFIED width falls back to normal measurement.
     */
    static final class SquareFrame extends FrameLayout {
        SquareFrame(Context context) { super(context); }
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int size = MeasureSpec.getSize(widthMeasureSpec);
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            int squareSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            super.onMeasure(squareSpec, squareSpec);
        }
    }

    /**
     * Draws a shadow-colored rounded rect shifted 3 raw pixels down, then the fill over the
     * original bounds, so the shadow shows only as a 3px edge under the bottom.
     */
    static final class SoftCardDrawable extends Drawable {
        private final float radius;
        private final int fill;
        private final int shadow;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        SoftCardDrawable(float radius, int fill, int shadow) {
            this.radius = radius;
            this.fill = fill;
            this.shadow = shadow;
        }

        @Override public void draw(Canvas canvas) {
            rect.set(getBounds());
            rect.offset(0, 3);
            paint.setColor(shadow);
            canvas.drawRoundRect(rect, radius, radius, paint);
            rect.offset(0, -3);
            paint.setColor(fill);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Moves a highlight around the ring cells. beginDrawPending spins at a steady 45 ms step while
     * a result is awaited; spinTo runs three full laps plus the distance to the target and slows
     * near the end; cancelDrawPending aborts. Any new spin or cancel increments spinGeneration,
     * and older Runnables quit when they see the change.
     */
    static final class LotteryBoard {
        final View root;
        private final View centerButton;
        private final TextView centerLabel;
        private final List<View> cells;
        private final Handler handler;
        private final int phoneIndex;
        private final int refundIndex;

        /**
         * Index of the currently highlighted cell; each spin starts from it.
         */
        private int highlightIndex;
        private boolean idlePaused;
        private boolean resultHeld;
        private boolean spinning;
        private boolean drawAllowed = true;
        /**
         * Each spin Runnable captures this value when it is made and quits when it no longer
         * matches, so a late tick from an earlier spin cannot move the highlight.
         */
        private int spinGeneration;
        private String drawButtonText;
        private Runnable spinTick;
        private Runnable idleTick;
        /**
         * The 12-second guard posted by beginDrawPending; spinTo, cancelDrawPending and detached
         * all clear it.
         */
        private Runnable pendingTimeout;
        /**
         * The callback passed to spinTo; completeResult clears the field before running it, so it
         * runs at most once.
         */
        private Runnable resultCompletion;

        private LotteryBoard(View root, View centerButton, TextView centerLabel,
                             List<View> cells, Handler handler,
                             int phoneIndex, int refundIndex, String drawButtonText) {
            this.root = root;
            this.centerButton = centerButton;
            this.centerLabel = centerLabel;
            this.cells = cells;
            this.handler = handler;
            this.phoneIndex = phoneIndex;
            this.refundIndex = refundIndex;
            // A null or empty text falls back to a default draw label.
            this.drawButtonText = drawButtonText == null || drawButtonText.isEmpty() ? "抽奖" : drawButtonText;
        }

        boolean isSpinning() { return spinning; }
        int phoneCellIndex() { return phoneIndex; }
        /**
         * A negative refund index maps to slot 0.
         */
        int refundCellIndex() { return refundIndex < 0 ? 0 : refundIndex; }
        int cellIndexForResult(boolean phone) { return phone ? phoneCellIndex() : refundCellIndex(); }

        void setDrawEnabled(boolean enabled) {
            // Enabled and clickable combine the argument with drawAllowed, so a board without
            // participation stays untappable even when enabled is true; alpha follows only the
            // argument.
            if (centerButton != null) {
                centerButton.setEnabled(enabled && drawAllowed);
                centerButton.setClickable(enabled && drawAllowed);
                centerButton.setAlpha(enabled ? 1f : 0.85f);
                LotteryGiftIcon gift = centerButton.findViewWithTag("lottery_gift_icon");
                if (gift != null) gift.setMotionEnabled(enabled);
            }
            // While spinning, the label is left as is so the in-progress text is not overwritten.
            if (centerLabel != null && !spinning) centerLabel.setText(drawButtonText);
        }

        void applyHighlight(int index) {
            // Any int is folded into range: with 12 cells, -1 becomes 11 and 25 becomes 1. The
            // chosen cell gets full alpha, 2.5% more size, a 2.5dp brand stroke and a tinted fill;
            // the others return to 0.88 alpha and the base style. Only cells with a
            // GradientDrawable background are restyled.
            if (cells.isEmpty()) return;
            int size = cells.size();
            int safe = ((index % size) + size) % size;
            highlightIndex = safe;
            for (int i = 0; i < size; i++) {
                View cell = cells.get(i);
                boolean on = i == safe;
                cell.setAlpha(on ? 1f : 0.88f);
                cell.setScaleX(on ? 1.025f : 1f);
                cell.setScaleY(on ? 1.025f : 1f);
                if (cell.getBackground() instanceof GradientDrawable) {
                    GradientDrawable bg = (GradientDrawable) cell.getBackground();
                    // Density is read from the cell's resources because this nested class has no
                    // dp helper.
                    float d = cell.getResources().getDisplayMetrics().density;
                    bg.setStroke(Math.round((on ? 2.5f : 1f) * d),
                        on ? AppTheme.BRAND : Color.argb(36, 225, 37, 27));
                    bg.setColor(on ? Color.rgb(255, 232, 226) : AppTheme.PROMO_BG);
                }
            }
        }

        void startIdle() {
            // 空闲时不跳动，只在转动时一格一格靠近目标。
            cancelIdle();
        }

        void setParticipationAllowed(boolean allowed) {
            // drawAllowed is stored before setDrawEnabled runs, because that call reads it.
            this.drawAllowed = allowed;
            setDrawEnabled(allowed);
        }

        int selectedSlot() {
            // Returns -1 until spinTo has marked the result as held; beginDrawPending clears that
            // mark again.
            return resultHeld ? highlightIndex : -1;
        }

        private void clearPendingTimeout() {
            if (pendingTimeout != null) {
                handler.removeCallbacks(pendingTimeout);
                pendingTimeout = null;
            }
        }

        private void completeResult() {
            // The field is nulled before the call, so a completion that calls back into the board
            // cannot run itself twice.
            Runnable completion = resultCompletion;
            resultCompletion = null;
            if (completion != null) completion.run();
        }

        void detached() {
            // Stops every timer and runs any pending result callback, so code waiting on spinTo
            // still gets its completion when the board leaves the window.
            stopIdle();
            clearPendingTimeout();
            cancelSpin();
            spinning = false;
            completeResult();
        }

        private boolean isShown() {
            return root.getGlobalVisibleRect(new Rect());
        }

        void stopIdle() {
            idlePaused = true;
            cancelIdle();
        }

        private void cancelIdle() {
            if (idleTick != null) {
                handler.removeCallbacks(idleTick);
                idleTick = null;
            }
        }

        private void cancelSpin() {
            if (spinTick != null) {
                handler.removeCallbacks(spinTick);
                spinTick = null;
            }
        }

        void beginDrawPending() {
            // All earlier timers are cleared before spinning is set, so no older tick or timeout
            // survives. The label is written after setDrawEnabled, which leaves it alone while
            // spinning. With no cells only the label and disabled state change.
            stopIdle();
            clearPendingTimeout();
            cancelSpin();
            resultHeld = false;
            spinning = true;
            setDrawEnabled(false);
            if (centerLabel != null) centerLabel.setText("抽奖中");
            if (cells.isEmpty()) return;

            final int gen = ++spinGeneration;
            final int count = cells.size();
            spinTick = new Runnable() {
                @Override public void run() {
                    // Quits when superseded or stopped. A detached root also ends the loop without
                    // posting again, and attaching later does not restart it.
                    if (gen != spinGeneration || !spinning) return;
                    if (!root.isAttachedToWindow()) return;
                    highlightIndex = (highlightIndex + 1) % count;
                    applyHighlight(highlightIndex);
                    handler.postDelayed(this, 45);
                }
            };
            handler.post(spinTick);
            // If neither spinTo nor cancel arrives within 12 seconds, the steady spin stops and
            // the label switches to a confirming message; the button stays disabled until spinTo
            // or cancelDrawPending.
            pendingTimeout = () -> {
                if (gen != spinGeneration || !spinning) return;
                cancelSpin();
                if (centerLabel != null) centerLabel.setText("结果确认中");
            };
            handler.postDelayed(pendingTimeout, 12000);
        }

        void cancelDrawPending() {
            clearPendingTimeout();
            // Bumping the generation makes any tick already in the queue exit, even before
            // cancelSpin removes it.
            spinGeneration++;
            spinning = false;
            cancelSpin();
            if (centerLabel != null) {
                centerLabel.setText(drawButtonText);
            }
            setDrawEnabled(true);
            startIdle();
        }

        void spinTo(int targetIndex, Runnable onEnd) {
            // resultHeld is set first, so selectedSlot reports the highlight even on the early
            // exits below. When detached or without cells, the callback runs at once with no
            // animation.
            clearPendingTimeout();
            resultCompletion = onEnd;
            resultHeld = true;
            if (!root.isAttachedToWindow()) {
                spinning = false;
                cancelSpin();
                completeResult();
                return;
            }
            if (cells.isEmpty()) { spinning = false; completeResult(); return; }
            final int count = cells.size();
            int target = ((targetIndex % count) + count) % count;
            // With reduced motion the highlight jumps to the target and the callback runs
            // immediately.
            if (MotionKit.reduced(root.getContext())) {
                stopIdle();
                cancelSpin();
                spinning = false;
                applyHighlight(target);
                setDrawEnabled(true);
                completeResult();
                return;
            }
            final int gen = ++spinGeneration;
            stopIdle();
            cancelSpin();
            spinning = true;
            setDrawEnabled(false);
            if (centerLabel != null) centerLabel.setText("抽奖中");
            int start = highlightIndex % count;
            // Clockwise distance from start to target; if they are equal, a full lap is used so
            // the highlight still travels. With 12 cells, start 10 and target 3: frames = (3 − 10
            // + 12) % 12 = 5, totalFrames = 36 + 5 = 41, and step 41 lands on (10 + 41) % 12 = 3.
            int frames = ((target - start + count) % count);
            if (frames == 0) frames = count;
            final int totalFrames = count * 3 + frames;
            final int[] step = {0};
            spinTick = new Runnable() {
                @Override public void run() {
                    // A stale generation quits quietly. A detached root still runs the callback so
                    // waiting code can go on.
                    if (gen != spinGeneration) return;
                    if (!root.isAttachedToWindow()) {
                        spinning = false;
                        completeResult();
                        return;
                    }
                    // The index uses step before the increment, so the first tick redraws the
                    // starting cell.
                    int current = (start + step[0]) % count;
                    applyHighlight(current);
                    if (step[0] >= totalFrames) {
                        spinning = false;
                        spinTick = null;
                        // highlightIndex is set to the target so the next spin starts from the
                        // landed cell.
                        highlightIndex = target;
                        applyHighlight(target);
                        if (centerLabel != null) centerLabel.setText(drawButtonText);
                        setDrawEnabled(true);
                        completeResult();
                        return;
                    }
                    step[0]++;
                    // Delay grows with progress: below 0.5 it is 40 ms, below 0.7 it is 70, below
                    // 0.85 it is 110, below 0.95 it is 160, else 220. With 41 frames, steps 1–20
                    // take 40 ms, 21–28 take 70, 29–34 take 110, 35–38 take 160 and 39–41 take
                    // 220, about 3.3 seconds in total.
                    float p = (float) step[0] / Math.max(1, totalFrames);
                    long delay;
                    if (p < 0.5f) delay = 40;
                    else if (p < 0.7f) delay = 70;
                    else if (p < 0.85f) delay = 110;
                    else if (p < 0.95f) delay = 160;
                    else delay = 220;
                    handler.postDelayed(this, delay);
                }
            };
            handler.post(spinTick);
        }

        void resumeIdleAfterHold(long ms) {
            // After the given delay (a negative value counts as 0), calls startIdle unless the
            // root is detached or another spin is running.
            handler.postDelayed(() -> {
                if (!root.isAttachedToWindow() || spinning) return;
                startIdle();
            }, Math.max(0, ms));
        }
    }
}
