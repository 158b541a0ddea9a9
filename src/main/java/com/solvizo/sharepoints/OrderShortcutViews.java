/*
 * Builds the order shortcut card: a header row whose link reports "全部", then a row of five
 * equal-width cells, each showing a state label and a badge with its count from AppData. Every tap
 * hands a label string to the open callback, so the caller decides what to show, and the card
 * keeps no state after it is built.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** "我的订单": all orders, and one cell per order state with its count, each naming its filter. */
final class OrderShortcutViews {
    private OrderShortcutViews() {
    }

    static LinearLayout panel(Context context, NativeDesign ui, AppData data, boolean onHeader, ValueCallback<String> open) {
        LinearLayout card = ui.vertical();
        card.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));
        // Only the corner radius depends on onHeader: 16 on the header, 12 elsewhere.
        card.setBackground(ui.solid(AppTheme.CARD, onHeader ? 16 : 12, 0, 0));
        LinearLayout head = ui.horizontal();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(ui.text("我的订单", AppTheme.TEXT, 15, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView all = ui.navigationText("全部订单 ›", AppTheme.MUTED, 12, false);
        ui.bindClick(all, v -> open.accept("全部"));
        head.addView(all);
        card.addView(head);
        // filters[i] and counts[i] are paired by index, so both arrays must keep the same length
        // and order; the fifth cell counts after-sale orders rather than a status.
        String[] filters = {"待确认", "待发货", "待收货", "已完成", "售后"};
        int[] counts = {data.orderCountByStatus("WAIT_CONFIRM"), data.orderCountByStatus("WAIT_SHIP"),
                data.orderCountByStatus("SHIPPED"), data.orderCountByStatus("COMPLETED"), data.orderAfterSaleCount()};
        LinearLayout row = ui.horizontal();
        for (int i = 0; i < filters.length; i++) {
            String filter = filters[i];
            int count = counts[i];
            FrameLayout slot = new FrameLayout(context);
            TextView label = ui.text(filter, AppTheme.TEXT, 12, false);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, ui.dp(10), 0, ui.dp(6));
            slot.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A zero count adds no badge, and the content description then omits the number, e.g.
            // "待发货 3" versus "待发货".
            if (count > 0) {
                slot.addView(new CountBadgeView(context, count), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            }
            slot.setContentDescription(filter + (count > 0 ? " " + count : ""));
            // The lambda captures this iteration's filter, so each cell reports its own label.
            ui.bindClick(slot, v -> open.accept(filter));
            row.addView(slot, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        card.addView(row);
        return card;
    }
}
