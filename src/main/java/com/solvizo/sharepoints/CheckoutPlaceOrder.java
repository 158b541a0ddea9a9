package com.solvizo.sharepoints;

import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runnable that carries sixteen values captured at creation into a single MainActivity call.
 */
public final class CheckoutPlaceOrder implements Runnable {
    public final MainActivity activity;
    /**
     * The boolean[], ArrayList and JSONObject are held by reference. Changes the target makes to
     * them are seen by every other holder and by later runs.
     */
    public final boolean[] busy;
    public final ArrayList cartIds;
    public final Button submit;
    public final ApiClient client;
    /**
     * Three booleans and three longs sit at separate positions. Same-typed slots can be swapped
     * without a compile error, so check each one against the target's parameters.
     */
    public final boolean fromCart;
    public final String mallType;
    public final boolean startGroup;
    public final boolean joinGroup;
    public final JSONObject address;
    public final MainActivity.Sheet sheet;
    public final long productId;
    public final long skuId;
    public final EditText remark;
    public final String groupNo;
    public final long quantity;

    public CheckoutPlaceOrder(MainActivity activity, boolean[] busy, ArrayList cartIds, Button submit, ApiClient client, boolean fromCart, String mallType, boolean startGroup, boolean joinGroup, JSONObject address, MainActivity.Sheet sheet, long productId, long skuId, EditText remark, String groupNo, long quantity) {
        this.activity = activity;
        this.busy = busy;
        this.cartIds = cartIds;
        this.submit = submit;
        this.client = client;
        this.fromCart = fromCart;
        this.mallType = mallType;
        this.startGroup = startGroup;
        this.joinGroup = joinGroup;
        this.address = address;
        this.sheet = sheet;
        this.productId = productId;
        this.skuId = skuId;
        this.remark = remark;
        this.groupNo = groupNo;
        this.quantity = quantity;
    }

    @Override
    public final void run() {
        MainActivity.placeCheckoutOrder(this.activity, this.busy, this.cartIds, this.submit, this.client, this.fromCart, this.mallType, this.startGroup, this.joinGroup, this.address, this.sheet, this.productId, this.skuId, this.remark, this.groupNo, this.quantity);
    }
}
