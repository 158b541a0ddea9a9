package com.solvizo.sharepoints;

import org.json.JSONObject;

/**
 * Object-success callback carrying three longs and a StoreChatPanel. Reordering the three
 * same-typed longs goes unnoticed by the compiler, so keep them aligned with the target.
 */
public final class StoreChatLoaded implements MainActivity.ApiSuccess {
    public final MainActivity activity;
    public final long account;
    public final long storeId;
    public final long productId;
    public final StoreChatPanel panel;

    public StoreChatLoaded(MainActivity activity, long account, long storeId, long productId, StoreChatPanel panel) {
        this.activity = activity;
        this.account = account;
        this.storeId = storeId;
        this.productId = productId;
        this.panel = panel;
    }

    @Override
    public final void accept(JSONObject json) {
        MainActivity.storeChatLoaded(this.activity, this.account, this.storeId, this.productId, this.panel, json);
    }
}
