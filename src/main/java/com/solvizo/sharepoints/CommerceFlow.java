/*
 * Static helpers that turn cart and order JSON into display values. They merge a cart line over
 * its catalog product, find why a line cannot be bought, and sum selected lines or an order's
 * payment into a price string. Amounts go through number(), which returns zero instead of throwing
 * and never returns a negative, before money() rounds cash to two decimals.
 */
package com.solvizo.sharepoints;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CommerceFlow {
    private CommerceFlow() {}

    static String value(JSONObject object, String key, String fallback) {
        // A null object, a missing key, blank text and the literal string null in any case all
        // give the fallback; other values come back trimmed.
        String value = object == null ? "" : object.optString(key, "").trim();
        return value.isEmpty() || "null".equalsIgnoreCase(value) ? fallback : value;
    }

    static JSONObject cartProduct(AppData data, JSONObject item) {
        JSONObject product = new JSONObject();
        try {
            // Parsing the product's text builds a separate copy, so the puts below leave the
            // object held by data unchanged; on a JSONException the product built so far is
            // returned.
            product = new JSONObject(data.product(item.optLong("productId")).toString());
            product.put("id", item.optLong("productId"));
            // Fields present on the cart line take precedence over the product's own.
            for (String key : new String[]{"name", "imageUrl", "merchantId", "storeName", "mallType", "status", "stock",
                "deliveryMode", "cashPrice", "cashAddon", "pointsPrice", "equityPrice"}) {
                if (item.has(key) && !item.isNull(key)) product.put(key, item.opt(key));
            }
        } catch (JSONException ignored) {
        }
        return product;
    }

    static int cartLimit(JSONObject item, JSONObject product) {
        // Stock comes from the line's availableStock, else the product's stock, else 0, and is
        // then clamped to 0 through 10000.
        return Math.max(0, Math.min(10000, item.optInt("availableStock", product.optInt("stock", 0))));
    }

    static String cartIssue(JSONObject item, JSONObject product) {
        // Checks run in this order and the first failure's message is returned; an empty string
        // means the line can be bought. E.g. availableStock 3 with quantity 5 returns a message
        // naming 3.
        if (product.length() == 0 || !"ONLINE".equals(value(product, "status", ""))) return "商品已下架";
        if (item.has("storeStatus") && !"ACTIVE".equals(value(item, "storeStatus", ""))) return "店铺暂不可售";
        if (item.optLong("skuId") > 0 && item.has("skuStatus") && !"ONLINE".equals(value(item, "skuStatus", ""))) return "该规格已失效";
        // A line with skuId 0 on a product whose skuCount is positive is flagged even when stock
        // is enough.
        if (item.optLong("skuId") == 0 && item.optInt("skuCount") > 0) return "请进入商品详情重新选择规格";
        int limit = cartLimit(item, product);
        if (limit == 0) return "暂时缺货";
        if (item.optInt("quantity", 1) > limit) return "库存仅剩 " + limit + " 件，请调整数量";
        return "";
    }

    static BigDecimal number(JSONObject object, String key) {
        try {
            // Negative values are raised to zero and unparsable text gives zero.
            return new BigDecimal(value(object, key, "0")).max(BigDecimal.ZERO);
        } catch (Exception ignored) {
            return BigDecimal.ZERO;
        }
    }

    static String money(BigDecimal amount) {
        // E.g. 12.345 becomes 12.35.
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String cartTotal(JSONArray cartItems, Set<Long> selectedIds) {
        BigDecimal cash = BigDecimal.ZERO, points = BigDecimal.ZERO, equity = BigDecimal.ZERO;
        if (cartItems != null) for (int i = 0; i < cartItems.length(); i++) {
            JSONObject item = cartItems.optJSONObject(i);
            if (item == null || !selectedIds.contains(item.optLong("id"))) continue;
            BigDecimal quantity = BigDecimal.valueOf(item.optInt("quantity", 1));
            // Cash per unit is cashPrice plus cashAddon. E.g. 9.90 and 0.10 with quantity 2 add
            // 20.00, and pointsPrice 100 adds 200, giving ¥20.00 + 200 积分.
            cash = cash.add(number(item, "cashPrice").add(number(item, "cashAddon")).multiply(quantity));
            points = points.add(number(item, "pointsPrice").multiply(quantity));
            equity = equity.add(number(item, "equityPrice").multiply(quantity));
        }
        StringBuilder total = new StringBuilder();
        if (cash.signum() > 0) total.append("¥").append(money(cash));
        // Zero parts are left out, and points and equity are printed without rounding; if all
        // three are zero the result is ¥0.00.
        if (points.signum() > 0) { if (total.length() > 0) total.append(" + "); total.append(points.toPlainString()).append(" 积分"); }
        if (equity.signum() > 0) { if (total.length() > 0) total.append(" + "); total.append(equity.toPlainString()).append(" 贡献值"); }
        return total.length() == 0 ? "¥0.00" : total.toString();
    }

    static String orderAmount(JSONObject order) {
        // Unlike cartTotal, the cash part always appears, even at 0.00; points, and the sum of
        // frozen and consumed equity, are appended only when positive.
        StringBuilder value = new StringBuilder("¥" + money(number(order, "paidCash")));
        if (order.optLong("paidPoints") > 0) value.append(" + ").append(order.optLong("paidPoints")).append(" 积分");
        if (order.optLong("frozenEquity") + order.optLong("consumedEquity") > 0)
            value.append(" + ").append(order.optLong("frozenEquity") + order.optLong("consumedEquity")).append(" 贡献值");
        return value.toString();
    }
}
