package com.solvizo.sharepoints;

import org.json.JSONObject;

/**
 * Success callback with two longs and a string fixed at creation. The received JSONObject goes
 * last; swapping the two longs would still compile.
 */
public final class ChatMessageSent implements MainActivity.ApiSuccess {
    public final MainActivity activity;
    public final long account;
    public final long peer;
    public final String groupNo;

    public ChatMessageSent(MainActivity activity, long account, long peer, String groupNo) {
        this.activity = activity;
        this.account = account;
        this.peer = peer;
        this.groupNo = groupNo;
    }

    @Override
    public final void accept(JSONObject json) {
        MainActivity.chatMessageSent(this.activity, this.account, this.peer, this.groupNo, json);
    }
}
