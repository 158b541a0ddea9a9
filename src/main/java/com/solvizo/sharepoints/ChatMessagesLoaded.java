package com.solvizo.sharepoints;

import org.json.JSONArray;

/**
 * Array-success callback. The ApiClient, two longs, string and follow-up Runnable are fixed at
 * creation, and the received JSONArray goes last.
 */
public final class ChatMessagesLoaded implements MainActivity.ApiArraySuccess {
    public final MainActivity activity;
    public final ApiClient client;
    public final long account;
    public final long peer;
    public final String groupNo;
    public final Runnable after;

    public ChatMessagesLoaded(MainActivity activity, ApiClient client, long account, long peer, String groupNo, Runnable after) {
        this.activity = activity;
        this.client = client;
        this.account = account;
        this.peer = peer;
        this.groupNo = groupNo;
        this.after = after;
    }

    @Override
    public final void accept(JSONArray jsonArray) {
        // Argument order must match the target's parameters. The two longs share a type, so a swap
        // goes unnoticed.
        MainActivity.chatMessagesLoaded(this.activity, this.client, this.account, this.peer, this.groupNo, this.after, jsonArray);
    }
}
