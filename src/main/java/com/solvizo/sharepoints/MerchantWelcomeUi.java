/*
 * Builds the merchant onboarding screen as four separate cards: a welcome card with apply and
 * agreement actions, a tools card with three feature rows, a steps card with three numbered steps,
 * and a workbench card with the back-office address and open and copy actions. Every card starts
 * from card(), and rows reuse feature(), step(), artwork() and top(), with all sizes converted
 * through ui.dp. Callers pass behaviour in as Runnables, and the class only wires clicks to them.
 * It keeps no state beyond the context and the design helper, so each public method returns a new
 * view tree that the caller must attach to a parent.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MerchantWelcomeUi {
    /**
     * INK colours titles and MUTED colours secondary lines in every card, so changing either
     * restyles the whole screen at once.
     */
    private static final int INK = 0xFF362B29;
    private static final int MUTED = 0xFF75655E;

    private final Context context;
    private final NativeDesign ui;

    MerchantWelcomeUi(Context context, NativeDesign ui) {
        this.context = context;
        this.ui = ui;
    }

    /**
     * Spacing between stacked children is set only through this top margin, at each addView; for
     * example, top(13) leaves ui.dp(13) above the description paragraph.
     */
    private LinearLayout.LayoutParams top(int margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ui.dp(margin);
        return params;
    }

    /**
     * Gives every card 18dp padding on all sides and a rounded, bordered solid fill; welcome()
     * later replaces this background but keeps the padding.
     */
    private LinearLayout card(int fill) {
        LinearLayout layout = ui.vertical();
        layout.setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(18));
        layout.setBackground(ui.solid(fill, 22, 0xFFEEE2D7, 1));
        return layout;
    }

    /**
     * The image is a fixed sizeDp square, and FIT_CENTER scales the drawable inside it without
     * distortion; it is marked not important for accessibility, so screen readers skip it.
     */
    private ImageView artwork(int resource, int sizeDp) {
        ImageView image = new ImageView(context);
        image.setImageResource(resource);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        image.setLayoutParams(new LinearLayout.LayoutParams(ui.dp(sizeDp), ui.dp(sizeDp)));
        return image;
    }

    View welcome(Runnable apply, Runnable agreement) {
        LinearLayout card = card(0xFFFFF8EF);
        // The gradient replaces the solid background that card() set, so only the fill changes and
        // the 18dp padding stays.
        card.setBackground(ui.gradient(22, new int[]{0xFFFFF1E2, 0xFFFFFAF4, 0xFFFFEFEB},
                0xFFEFDBCC, 1));

        LinearLayout top = ui.horizontal();
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout copy = ui.vertical();
        copy.addView(ui.text("初源序 · 商家服务", 0xFF986449, 11, true));
        copy.addView(ui.text("好商品，\n在这里相遇", INK, 23, true), top(9));
        // Zero width with weight 1 lets the text column take all the width left after the 72dp
        // artwork and its 8dp left margin.
        top.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams art = new LinearLayout.LayoutParams(ui.dp(72), ui.dp(72));
        art.leftMargin = ui.dp(8);
        top.addView(artwork(R.drawable.ic_commerce_store, 72), art);
        card.addView(top);

        card.addView(ui.text(
                "欢迎品牌商家与本地商户加入。提交经营资料，审核通过后即可进入商家工作台经营店铺。",
                MUTED, 13, false), top(13));

        Button applyButton = ui.primary("填写入驻申请");
        // The spoken description is longer than the visible label, so screen-reader users hear
        // that the action both fills in and submits the application.
        applyButton.setContentDescription("填写并提交入驻申请");
        applyButton.setMinHeight(ui.dp(50));
        applyButton.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        // The Runnable is read only when a click happens, so a null apply builds without error and
        // throws NullPointerException on the first tap.
        applyButton.setOnClickListener(v -> apply.run());
        card.addView(applyButton, top(19));

        TextView agreementText = ui.navigationText(
                "查看《商家入驻声明协议》 ›", 0xFFA34335, 12, false);
        agreementText.setGravity(Gravity.CENTER);
        // The 44dp minimum height and the 10dp top padding enlarge the tap area of this small 12sp
        // link without adding space below it.
        agreementText.setMinHeight(ui.dp(44));
        agreementText.setPadding(ui.dp(4), ui.dp(10), ui.dp(4), 0);
        agreementText.setOnClickListener(v -> agreement.run());
        card.addView(agreementText, top(3));
        return card;
    }

    /**
     * The heading is followed by three feature rows, each 17dp below the previous view.
     */
    View tools() {
        LinearLayout card = card(0xFFFFFFFF);
        card.addView(ui.text("用心经营，每一步都有工具", INK, 17, true));
        card.addView(feature(R.drawable.ic_commerce_orders,
                "商品管理", "发布商品，维护图片、规格与库存。"), top(17));
        card.addView(feature(R.drawable.ic_commerce_address,
                "发货与售后", "处理本店订单、物流和退货售后。"), top(17));
        card.addView(feature(R.drawable.ic_commerce_conversation,
                "店铺沟通", "查看顾客咨询，及时回复店铺消息。"), top(17));
        return card;
    }

    /**
     * Shared by tools() and workbench(): a 43dp icon on the left and a weighted text column 13dp
     * to its right, with the description 4dp under the title.
     */
    private View feature(int icon, String title, String description) {
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(artwork(icon, 43));
        LinearLayout text = ui.vertical();
        text.addView(ui.text(title, INK, 14, true));
        text.addView(ui.text(description, MUTED, 12, false), top(4));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = ui.dp(13);
        row.addView(text, textParams);
        return row;
    }

    /**
     * The first step sits 16dp under the heading and each later step 14dp under the previous one.
     */
    View steps() {
        LinearLayout card = card(0xFFFFFFFF);
        card.addView(ui.text("从申请，到开店", INK, 17, true));
        card.addView(step("01", "填写资料", "填写商家名称、经营资质和结算账户。"), top(16));
        card.addView(step("02", "等待审核", "平台核验入驻资料，请确保信息真实、完整。"), top(14));
        card.addView(step("03", "登录经营", "审核通过后，使用入驻的 App 账号登录商家工作台。"), top(14));
        return card;
    }

    private View step(String number, String title, String description) {
        LinearLayout row = ui.horizontal();
        // TOP gravity keeps the 32dp badge aligned with the title line when a long description
        // wraps onto several lines.
        row.setGravity(Gravity.TOP);
        TextView badge = ui.text(number, 0xFFAC664C, 12, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(ui.solid(0xFFFFF1E7, 10, 0, 0));
        row.addView(badge, new LinearLayout.LayoutParams(ui.dp(32), ui.dp(32)));
        LinearLayout text = ui.vertical();
        text.addView(ui.text(title, INK, 14, true));
        text.addView(ui.text(description, MUTED, 12, false), top(4));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = ui.dp(12);
        row.addView(text, textParams);
        return row;
    }

    View workbench(String url, Runnable open, Runnable copy) {
        LinearLayout card = card(0xFFFFFCF7);
        card.addView(feature(R.drawable.ic_commerce_desktop,
                "已经入驻？进入工作台", "电脑访问商家后台，体验更佳。"));
        card.addView(ui.text(
                "温馨提示：商品编辑、订单和账单管理，建议在电脑浏览器中使用。",
                MUTED, 12, false), top(12));

        Button workbenchButton = ui.outline("进入商家工作台");
        workbenchButton.setTextColor(0xFFA34335);
        workbenchButton.setMinHeight(ui.dp(46));
        workbenchButton.setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10));
        workbenchButton.setOnClickListener(v -> open.run());
        card.addView(workbenchButton, top(14));

        // Selectable text lets the user long-press and copy the address by hand; the copy label
        // below only runs the caller's copy Runnable and does not touch the clipboard itself.
        TextView address = ui.text(url, MUTED, 11, false);
        address.setGravity(Gravity.CENTER);
        address.setTextIsSelectable(true);
        card.addView(address, top(10));
        // A styled TextView stands in for a button here, and its 42dp minimum height keeps a
        // usable touch target.
        TextView copyButton = ui.text("复制工作台网址", 0xFFA34335, 12, true);
        copyButton.setGravity(Gravity.CENTER);
        copyButton.setMinHeight(ui.dp(42));
        copyButton.setOnClickListener(v -> copy.run());
        card.addView(copyButton, top(2));
        return card;
    }
}
