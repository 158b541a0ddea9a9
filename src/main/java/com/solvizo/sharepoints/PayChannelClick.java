/*
 * Click listener for a payment channel button: when built it captures the channel name, the
 * order's id, number, account and amount, an ApiClient and a MainActivity.Sheet, and on each click
 * it passes all of them plus the clicked view to MainActivity.payWithChannel.
 */
package com.solvizo.sharepoints;

import android.view.View;
import android.widget.Button;

public final class PayChannelClick implements View.OnClickListener {
    public final MainActivity activity;
    public final String channel;
    public final Button button;
    public final ApiClient client;
    public final long orderId;
    public final String orderNo;
    public final long account;
    public final String amount;
    public final MainActivity.Sheet sheet;

    public PayChannelClick(MainActivity activity, String channel, Button button, ApiClient client, long orderId, String orderNo, long account, String amount, MainActivity.Sheet sheet) {
        this.activity = activity;
        this.channel = channel;
        this.button = button;
        this.client = client;
        this.orderId = orderId;
        this.orderNo = orderNo;
        this.account = account;
        this.amount = amount;
        this.sheet = sheet;
    }

    @Override
    public final void onClick(View view) {
        // All fields are final and set once in the constructor, so repeated clicks resend the same
        // order details and the same sheet.
        MainActivity.payWithChannel(this.activity, this.channel, this.button, this.client, this.orderId, this.orderNo, this.account, this.amount, this.sheet, view);
    }
}
