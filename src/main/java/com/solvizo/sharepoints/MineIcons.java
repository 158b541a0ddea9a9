/*
 * Maps a screen label to a drawable and shows it either as a separate ImageView or inside a
 * TextView's own text. resource() is the one lookup that both icon() and setLabel() use.
 * setLabel() puts the drawable in front of the text through a ReplacementSpan, and CenteredIcon
 * sizes and vertically centers it there. decorate() is a shortcut that reuses the view's current
 * text as both the lookup key and the visible text.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class MineIcons {
    private MineIcons() {}

    /**
     * Matches the whole string exactly, so several labels can share one icon and any label not
     * listed gets the general icon. The label must be non-null, because a Java switch on a null
     * String throws NullPointerException.
     */
    static int resource(String label) {
        return switch (label) {
            case "积分", "初源序积分" -> R.drawable.ic_mine_points;
            case "贡献值", "初源序贡献值" -> R.drawable.ic_mine_contribution;
            case "待付款" -> R.drawable.ic_mine_payment;
            case "待发货" -> R.drawable.ic_mine_packing;
            case "待收货" -> R.drawable.ic_mine_shipping;
            case "退货售后" -> R.drawable.ic_mine_aftersale;
            case "评价" -> R.drawable.ic_mine_review;
            case "快递" -> R.drawable.ic_mine_express;
            case "已藏", "收藏", "加入收藏", "取消收藏" -> R.drawable.ic_mine_favorite;
            case "关注" -> R.drawable.ic_mine_following;
            case "优惠券" -> R.drawable.ic_mine_coupon;
            case "一元抽手机" -> R.drawable.ic_mine_gift;
            case "提现红包" -> R.drawable.ic_mine_wallet;
            case "地址管理" -> R.drawable.ic_mine_address;
            case "设置" -> R.drawable.ic_mine_settings;
            case "聊天管理" -> R.drawable.ic_mine_chat;
            case "足迹" -> R.drawable.ic_mine_footprints;
            case "展开" -> R.drawable.ic_mine_chevron;
            case "关闭" -> R.drawable.ic_mine_close;
            case "返回" -> R.drawable.ic_mine_back;
            case "个人中心", "个人资料" -> R.drawable.ic_mine_profile;
            case "客户中心" -> R.drawable.ic_mine_service;
            case "意见反馈" -> R.drawable.ic_mine_suggestion;
            case "功能反馈" -> R.drawable.ic_mine_feedback;
            case "账户安全" -> R.drawable.ic_mine_security;
            case "隐私设置" -> R.drawable.ic_mine_privacy;
            case "商城协议" -> R.drawable.ic_mine_mall_agreement;
            case "用户协议" -> R.drawable.ic_mine_user_agreement;
            case "隐私政策", "隐藏协议" -> R.drawable.ic_mine_privacy_agreement;
            case "本地生活隐私政策", "隐藏政策" -> R.drawable.ic_mine_local_policy;
            case "主题切换" -> R.drawable.ic_mine_theme;
            case "字体大小" -> R.drawable.ic_mine_font;
            case "安全退出" -> R.drawable.ic_mine_logout;
            case "消息通知" -> R.drawable.ic_mine_notification;
            case "认证中心" -> R.drawable.ic_mine_verify;
            case "商城展示" -> R.drawable.ic_mine_mall;
            default -> R.drawable.ic_mine_general;
        };
    }

    static ImageView icon(Context context, String label) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(resource(label));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image is decorative and left out of accessibility, so a screen reader only announces
        // the text shown next to it.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    static void decorate(TextView button, String label, int iconDp) {
        // Reads the text already on the view, so the view's text must be set before this is
        // called.
        setLabel(button, label, button.getText().toString(), iconDp);
    }

    static void setLabel(TextView button, String imageKey, String visibleText, int iconDp) {
        // mutate() gives this drawable its own state, so changes to it do not reach other
        // drawables loaded from the same resource.
        Drawable icon = button.getContext().getDrawable(resource(imageKey)).mutate();
        // Converts dp to pixels. For example, 17 dp at density 2.625 gives 44.625, which rounds to
        // 45 px, and that becomes both the width and the height.
        int size = Math.round(iconDp * button.getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, size, size);
        // The object replacement character is drawn as the icon, followed by a thin space.
        SpannableString content = new SpannableString("\uFFFC\u2009" + visibleText);
        // The span covers only index 0, the replacement character. SPAN_EXCLUSIVE_EXCLUSIVE keeps
        // text inserted at its edges from joining the span.
        content.setSpan(new CenteredIcon(icon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(content);
        // Setting the description to the plain text stops accessibility from reading out the
        // placeholder character.
        button.setContentDescription(visibleText);
    }

private static final class CenteredIcon extends ReplacementSpan {
        private final Drawable icon;

        CenteredIcon(Drawable icon) {
            this.icon = icon;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetrics) {
            // Copies the paint's own metrics, so the line keeps the height of plain text instead
            // of growing to fit the icon. The width it reserves is the icon's bounds width.
            if (fontMetrics != null) {
                Paint.FontMetricsInt label = paint.getFontMetricsInt();
                fontMetrics.ascent = label.ascent;
                fontMetrics.descent = label.descent;
                fontMetrics.top = label.top;
                fontMetrics.bottom = label.bottom;
            }
            return icon.getBounds().width();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Paint.FontMetrics labelMetrics = paint.getFontMetrics();
            // Vertically center the icon on the text's visual middle.
            float center = y + (labelMetrics.ascent + labelMetrics.descent) / 2f;
            // save/restore keeps the translation from moving any text drawn after the icon.
            canvas.save();
            canvas.translate(x, center - icon.getBounds().height() / 2f);
            icon.draw(canvas);
            canvas.restore();
        }
    }
}
