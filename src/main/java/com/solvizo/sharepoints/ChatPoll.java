package com.solvizo.sharepoints;

/**
 * Runnable with the same values as ChatMessagesLoaded, but with the ApiClient last here. Match
 * each target's parameter list rather than the other class.
 */
public final class ChatPoll implements Runnable {
    public final MainActivity activity;
    public final long account;
    public final long peer;
    public final String groupNo;
    public final Runnable after;
    public final ApiClient client;

    public ChatPoll(MainActivity activity, long account, long peer, String groupNo, Runnable after, ApiClient client) {
        this.activity = activity;
        this.account = account;
        this.peer = peer;
        this.groupNo = groupNo;
        this.after = after;
        this.client = client;
    }

    @Override
    public final void run() {
        MainActivity.pollChat(this.activity, this.account, this.peer, this.groupNo, this.after, this.client);
    }
}
