package com.solvizo.sharepoints;

import org.json.JSONObject;

/**
 * Object-success callback with the ApiClient, two longs and a string fixed at creation, and the
 * JSONObject appended last. Exchanging the two longs still compiles.
 */
public final class ChatOpened implements MainActivity.ApiSuccess {
    public final MainActivity activity;
    public final ApiClient client;
    public final long account;
    public final long peer;
    public final String groupNo;

    public ChatOpened(MainActivity activity, ApiClient client, long account, long peer, String groupNo) {
        this.activity = activity;
        this.client = client;
        this.account = account;
        this.peer = peer;
        this.groupNo = groupNo;
    }

    @Override
    public final void accept(JSONObject json) {
        MainActivity.chatOpened(this.activity, this.client, this.account, this.peer, this.groupNo, json);
    }
}
