package com.solvizo.sharepoints;

/**
 * Runnable that replays six values captured at creation. Every run makes the same MainActivity
 * call with the same arguments, so running it twice repeats that call.
 */
public final class SentInputClear implements Runnable {
    public final MainActivity activity;
    public final long account;
    public final long peer;
    public final String groupNo;
    public final FriendsLightUi.ChatInputBar bar;
    public final String text;

    public SentInputClear(MainActivity activity, long account, long peer, String groupNo, FriendsLightUi.ChatInputBar bar, String text) {
        this.activity = activity;
        this.account = account;
        this.peer = peer;
        this.groupNo = groupNo;
        this.bar = bar;
        this.text = text;
    }

    @Override
    public final void run() {
        MainActivity.clearSentInput(this.activity, this.account, this.peer, this.groupNo, this.bar, this.text);
    }
}
