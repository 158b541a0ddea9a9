/*
 * eligible() decides whether a product gets the offer block, and create() draws it in a compact
 * two-line form or a full padded panel. Prices are read as strings into BigDecimal, so decimal
 * amounts are subtracted exactly, and they are shown without trailing zeros.
 */
package com.solvizo.sharepoints;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import java.math.BigDecimal;

import org.json.JSONObject;

/** The member offer of a SPECIAL product: cash price, coupon deduction, price after coupon, gift coupon. */
final class SpecialOfferSummary {
    private static final int RED = Color.rgb(225, 37, 27);
    private static final int ORANGE = Color.rgb(255, 102, 0);

    private SpecialOfferSummary() {
    }

    static boolean eligible(JSONObject product) {
        // mallType is trimmed and upper-cased, so " special" also qualifies, but only if a coupon
        // amount or a reward coupon is positive.
        return product != null
                && "SPECIAL".equals(product.optString("mallType").trim().toUpperCase())
                && (product.optDouble("couponUseAmount", 0) > 0 || product.optDouble("rewardCoupon", 0) > 0);
    }

    static View create(NativeDesign ui, JSONObject product, boolean compact) {
        // Cash is cashPrice plus cashAddon, e.g. "19.90" + "0" is 19.90; with coupon "5", after is
        // 14.90 and shows as "14.9".
        BigDecimal cash = money(product.optString("cashPrice", "0")).add(money(product.optString("cashAddon", "0")));
        BigDecimal coupon = money(product.optString("couponUseAmount", "0"));
        // After is floored at zero, so a coupon larger than the cash price shows "¥0".
        BigDecimal after = cash.subtract(coupon).max(BigDecimal.ZERO);
        String gift = product.optDouble("rewardCoupon", 0) > 0 ? amount(product.optString("rewardCoupon")) : "";
        LinearLayout box = ui.vertical();
        // Compact mode skips the padding and background and returns early with single-line text.
        if (compact) {
            box.addView(ui.textSingleLine("券后 ¥" + plain(after) + " · 抵 ¥" + plain(coupon), RED, 11, true));
            if (!gift.isEmpty()) box.addView(ui.textSingleLine("售后期结束赠 ¥" + gift + " 券", ORANGE, 10, false));
            return box;
        }
        box.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12));
        box.setBackground(ui.solid(Color.rgb(255, 244, 240), 0, 0, 0));
        box.addView(ui.text("会员专享 · 现金 ¥" + plain(cash) + "，每件可用优惠券 ¥" + plain(coupon), AppTheme.TEXT, 13, false));
        box.addView(ui.text("券后到手 ¥" + plain(after) + (gift.isEmpty() ? "" : " · 售后期结束赠 ¥" + gift + " 券"), RED, 15, true));
        return box;
    }

    /** "10.00" shows as "10", "9.90" as "9.9"; a value that isn't a number is kept as it is. */
    static String amount(String value) {
        try {
            return plain(new BigDecimal(value));
        } catch (Exception ignored) {
            return value;
        }
    }

    private static String plain(BigDecimal value) {
        // toPlainString avoids scientific notation after stripping, e.g. "100" strips to 1E+2 but
        // prints as "100".
        return value.stripTrailingZeros().toPlainString();
    }

    private static BigDecimal money(String value) {
        try {
            return new BigDecimal(value);
        } catch (Exception ignored) {
            // An unparseable price counts as zero instead of failing the whole view.
            return BigDecimal.ZERO;
        }
    }
}
