/*
 * Turns a logistics query response into a vertical timeline of views. company() maps courier codes
 * to display names. render() clears the given container, reads fields from "data" or from the body
 * itself, and adds views in order: an optional header, a status line, then either an empty-state
 * message or one row per event, an optional query-time line, and a fixed note. gap() supplies
 * full-width layout params with a top margin in dp.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native renderer for logistics query results. */
final class LogisticsTrackingViews {

    static String company(String code) {
        // A null code becomes "", because switching on a null String throws.
        switch (code == null ? "" : code) {
            case "ems": return "EMS";
            case "jingdong":
            case "jd": return "京东物流";
            case "zhongtong": return "中通快递";
            case "shunfeng": return "顺丰速运";
            case "shentong": return "申通快递";
            case "yuantong": return "圆通速递";
            case "yunda": return "韵达快递";
            case "jtexpress": return "极兔速递";
            case "shunfengkuaiyun": return "顺丰快运";
            case "debangwuliu": return "德邦物流";
            case "youzhengguonei": return "邮政快递包裹";
            // Unknown codes are shown unchanged; null or empty codes get a generic label.
            default: return code == null || code.isEmpty() ? "快递运输" : code;
        }
    }

    static void render(Context context, NativeDesign ui, LinearLayout parent, JSONObject body) {
        // Clearing first lets the same container be rendered again without duplicated rows.
        parent.removeAllViews();
        JSONObject data = body.optJSONObject("data");
        // Accepts both a wrapped {"data": {...}} response and a flat one.
        if (data == null) data = body;
        // optString yields "" for a missing key, so without a number the header is skipped.
        String number = data.optString("logisticsNo");
        String companyName = company(data.optString("companyCode"));
        if (!number.isEmpty()) {
            TextView title = ui.plainText(companyName + " · " + number, ui.text, 14f, true);
            title.setTextIsSelectable(true);
            parent.addView(title, gap(ui, 0));
        }
        JSONArray events = data.optJSONArray("events");
        // A missing key, a non-array value and a zero-length array all count as empty.
        boolean empty = events == null || events.length() == 0;
        String status = data.optString("stateLabel");
        // The server label wins; otherwise the fallback depends on whether any events exist.
        if (status.isEmpty()) status = empty ? "暂无轨迹" : "物流更新";
        parent.addView(ui.text(status, ui.text, 13f, true), gap(ui, 12));
        if (empty) {
            // The built-in text is used only when "message" is absent.
            parent.addView(ui.plainText(
                    data.optString("message", "暂未查询到轨迹。新发货包裹需等待快递公司揽收；也请核对快递公司和运单号。"),
                    ui.muted,
                    13f,
                    false), gap(ui, 14));
        } else {
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.optJSONObject(index);
                // Skipped entries keep their index, so the highlight on index 0 and the last-row
                // test follow array positions, not drawn rows.
                if (event == null) continue;
                LinearLayout row = ui.horizontal();
                row.setGravity(Gravity.TOP);
                row.setPadding(0, ui.dp(16), 0, 0);
                LinearLayout rail = ui.vertical();
                rail.setGravity(Gravity.CENTER_HORIZONTAL);
                View dot = new View(context);
                // Index 0 gets the brand-coloured dot; the rest get a grey one.
                dot.setBackground(
                        ui.solid(index == 0 ? AppTheme.BRAND : 0xFFCAD2DD, 8, 0, 0));
                rail.addView(dot, new LinearLayout.LayoutParams(ui.dp(9), ui.dp(9)));
                // Every row except the last array element draws a connector below its dot.
                // MATCH_PARENT stretches the connector down the row.
                if (index < events.length() - 1) {
                    View line = new View(context);
                    line.setBackgroundColor(0xFFE4E8EE);
                    LinearLayout.LayoutParams lineParams =
                            new LinearLayout.LayoutParams(ui.dp(1), ViewGroup.LayoutParams.MATCH_PARENT);
                    lineParams.topMargin = ui.dp(5);
                    rail.addView(line, lineParams);
                }
                row.addView(rail, new LinearLayout.LayoutParams(ui.dp(22), ViewGroup.LayoutParams.MATCH_PARENT));
                LinearLayout content = ui.vertical();
                content.addView(ui.plainText(event.optString("time"), index == 0 ? AppTheme.BRAND : ui.muted,
                        12f, index == 0));
                // If "description" is absent, the "context" key is shown instead.
                content.addView(ui.plainText(event.optString("description", event.optString("context")),
                        index == 0 ? ui.text : ui.muted, 14f, index == 0), gap(ui, 5));
                String location = event.optString("location");
                // Hides values made only of digits, dots, commas, spaces and hyphens. For example,
                // "31.2, 121.4" is skipped, while any value containing letters is shown.
                if (!location.isEmpty() && !location.matches("[0-9., -]+")) {
                    content.addView(ui.plainText(location, ui.muted, 11f, false), gap(ui, 4));
                }
                // Zero width with weight 1 lets the text take all the width left after the 22dp
                // rail.
                row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        String queriedAt = data.optString("queriedAt");
        if (!queriedAt.isEmpty()) {
            // The 'T' separator of an ISO-style timestamp becomes a space. A true "cached" flag
            // appends a saved-result suffix.
            parent.addView(ui.plainText(
                    "查询时间 " + queriedAt.replace('T', ' ')
                            + (data.optBoolean("cached") ? " · 已保存结果" : ""),
                    ui.muted,
                    11f,
                    false), gap(ui, 18));
        }
        // This note is always added last, whether or not there are events.
        parent.addView(ui.plainText(
                "每单30分钟内复用查询结果，避免频繁查单。物流签收状态仅供查询，订单收货请按实际收货情况确认。",
                ui.muted,
                12f,
                false), gap(ui, 10));
    }

    private static LinearLayout.LayoutParams gap(NativeDesign ui, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin is given in dp and converted to pixels here.
        params.topMargin = ui.dp(top);
        return params;
    }
}
