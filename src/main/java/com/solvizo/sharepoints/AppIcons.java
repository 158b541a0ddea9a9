/*
 * Turns a label or a short English key into a drawable resource, and can set that icon on a
 * TextView. Labels are tested against substring rules in a fixed order and the first hit wins.
 * English keys match only as whole strings. Null gets a general icon, and anything unmatched is
 * handed to MineIcons.resource.
 */
package com.solvizo.sharepoints;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

/** Maps labels and keys to app drawable resources. */
final class AppIcons {
    private AppIcons() {
    }

    /**
     * Order matters because many labels hit more than one rule. "删除好友" contains "删除", so it
     * returns the delete icon from the earlier rule before the friends rule is reached. English
     * keys use equals, so "user" gets the profile icon while "users" falls through to the group
     * icon.
     */
    static int resource(String text) {
        if (text == null) return R.drawable.ic_mine_general;
        if (text.contains("完善") || text.contains("资料") || text.contains("昵称") || "user".equals(text)) return R.drawable.ic_ui_profile_complete;
        if (text.contains("保存") || text.contains("下载")) return R.drawable.ic_ui_download;
        if (text.contains("头像") || text.contains("相册") || "photo".equals(text)) return R.drawable.ic_ui_camera;
        if (text.contains("性别") || "gender".equals(text)) return R.drawable.ic_ui_gender;
        if (text.contains("签名") || "signature".equals(text)) return R.drawable.ic_ui_signature;
        // contains("ID") is case-sensitive, so lowercase "id" does not match here.
        if (text.contains("ID") || text.contains("邀请码") || "identity".equals(text)) return R.drawable.ic_ui_identity;
        if (text.contains("地址") || text.contains("地区") || text.contains("地点") || "location".equals(text)) return R.drawable.ic_mine_address;
        if (text.contains("删除") || text.contains("清空") || text.contains("拉黑")) return R.drawable.ic_friends_delete;
        if (text.contains("可见") || text.contains("可以看") || text.contains("隐私") || text.contains("权限")) return R.drawable.ic_mine_privacy;
        if (text.contains("附近")) return R.drawable.ic_friends_nearby;
        if (text.contains("添加") || text.contains("入驻")) return R.drawable.ic_friends_user_add;
        if (text.contains("祈愿")) return R.drawable.ic_friends_wish;
        if (text.contains("转发")) return R.drawable.ic_friends_forward;
        if (text.contains("储存")) return R.drawable.ic_friends_storage;
        if (text.contains("背景")) return R.drawable.ic_friends_attach_album;
        if (text.contains("动态") || text.contains("朋友圈")) return R.drawable.ic_friends_moments;
        if (text.contains("搜索") || text.contains("查找") || "search".equals(text)) return R.drawable.ic_friends_top_search;
        if (text.contains("群") || text.contains("拼团") || text.contains("团长") || "users".equals(text) || "friends".equals(text)) return R.drawable.ic_friends_group;
        if (text.contains("好友") || text.contains("朋友") || text.contains("成员")) return R.drawable.ic_friends_tab_contacts;
        if (text.contains("通知") || text.contains("提醒") || text.contains("提示音") || text.contains("振动")) return R.drawable.ic_mine_notification;
        if (text.contains("聊天") || text.contains("评论") || text.contains("消息") || "chat".equals(text) || "message".equals(text)) return R.drawable.ic_mine_chat;
        // The ".pdf" test uses endsWith and is case-sensitive, so "A.PDF" does not match.
        if (text.contains("文件") || text.contains("凭证") || text.endsWith(".pdf") || "doc".equals(text) || "document".equals(text)) return R.drawable.ic_friends_attach_file;
        if (text.contains("评价") || "star".equals(text)) return R.drawable.ic_mine_review;
        if (text.contains("设置") || "settings".equals(text)) return R.drawable.ic_mine_settings;
        if (text.contains("手机") || text.contains("电话") || "phone".equals(text)) return R.drawable.ic_friends_phone_add;
        if (text.contains("支付") || text.contains("充值") || text.contains("红包") || text.contains("钱包") || text.contains("兑换") || text.contains("分红") || "wallet".equals(text) || "number".equals(text)) return R.drawable.ic_mine_wallet;
        if (text.contains("积分") || "points".equals(text)) return R.drawable.ic_mine_points;
        if (text.contains("贡献")) return R.drawable.ic_mine_contribution;
        if (text.contains("优惠")) return R.drawable.ic_mine_coupon;
        if (text.contains("客服") || "headset".equals(text)) return R.drawable.ic_mine_service;
        if (text.contains("安全") || text.contains("举报") || text.contains("密码") || text.contains("注销") || "warning".equals(text) || "lock".equals(text) || "shield".equals(text)) return R.drawable.ic_mine_security;
        if (text.contains("认证")) return R.drawable.ic_mine_verify;
        if (text.contains("商品") || text.contains("商家") || text.contains("规格") || text.contains("购物车") || text.contains("店铺") || "mall".equals(text)) return R.drawable.ic_mine_mall;
        if (text.contains("抽奖")) return R.drawable.ic_mine_gift;
        // Reached only when no earlier rule matched, and it reuses the camera icon.
        if (text.contains("发布")) return R.drawable.ic_ui_camera;
        if (text.contains("物流")) return R.drawable.ic_mine_express;
        if (text.contains("退货") || text.contains("换货")) return R.drawable.ic_mine_aftersale;
        // A label no rule matches is resolved by MineIcons.resource.
        return MineIcons.resource(text);
    }

    /**
     * Replaces every compound drawable on the view with a single start-side icon, which sits on
     * the right in right-to-left layouts.
     */
    static void decorate(TextView view, String text, int iconDp) {
        // mutate() gives this drawable its own state, so the bounds set here do not change other
        // users of the same resource.
        Drawable icon = view.getContext().getDrawable(resource(text)).mutate();
        // Converts dp to pixels by density. At 18dp and density 3.0 the icon is 54px square.
        // Bounds must be set because setCompoundDrawablesRelative draws at the drawable's current
        // bounds.
        int px = Math.round(iconDp * view.getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, px, px);
        view.setCompoundDrawablesRelative(icon, null, null, null);
        // The gap between icon and text is a fixed 8dp, whatever iconDp is.
        view.setCompoundDrawablePadding(Math.round(8 * view.getResources().getDisplayMetrics().density));
    }
}
