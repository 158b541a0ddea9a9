/*
 * Builds the membership pill: it looks up the user's VIP level in the "vipLevelRules" array to
 * find its exchange multiplier, then lays out an emblem drawn for that level next to a label.
 * layout() supplies the parameters for placing the pill below other header content.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** The shopping membership pill on the mall header: emblem, "购物会员 V3" and the level's multiplier. */
final class ShoppingMemberBadge {
    private ShoppingMemberBadge() {
    }

    static View create(Context context, NativeDesign ui, AppData data) {
        String level = data.vipLevel();
        String multiplier = "";
        JSONArray rules = data.array("vipLevelRules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            // The loop doesn't break, so the last matching rule wins. A missing multiplier reads
            // as 1, and no match leaves the suffix empty, e.g. level "V3" with multiplier 2 shows
            // "购物会员 V3 · 2倍兑换".
            if (rule != null && level.equals(rule.optString("levelCode"))) multiplier = " · " + rule.optInt("exchangeMultiplier", 1) + "倍兑换";
        }
        LinearLayout pill = ui.horizontal();
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(ui.dp(6), ui.dp(3), ui.dp(10), ui.dp(3));
        pill.setBackground(ui.solid(Color.argb(90, 60, 20, 0), 12, Color.argb(120, 255, 214, 140), 1));
        ImageView emblem = new ImageView(context);
        emblem.setImageDrawable(new MembershipEmblem(level));
        pill.addView(emblem, new LinearLayout.LayoutParams(ui.dp(16), ui.dp(16)));
        LinearLayout.LayoutParams label = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        label.leftMargin = ui.dp(4);
        pill.addView(ui.text("购物会员 " + level + multiplier, Color.rgb(255, 226, 168), 11, true), label);
        return pill;
    }

    static LinearLayout.LayoutParams layout(NativeDesign ui) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The only addition to plain wrap-content is a 5 dp gap above the pill.
        params.topMargin = ui.dp(5);
        return params;
    }
}
