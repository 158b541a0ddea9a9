package com.solvizo.sharepoints;

/**
 * Runnable with the same captured values and order as ChatOpened but no response object. Each
 * run repeats the identical call.
 */
public final class ChatOpenRetry implements Runnable {
    public final MainActivity activity;
    public final ApiClient client;
    public final long account;
    public final long peer;
    public final String groupNo;

    public ChatOpenRetry(MainActivity activity, ApiClient client, long account, long peer, String groupNo) {
        this.activity = activity;
        this.client = client;
        this.account = account;
        this.peer = peer;
        this.groupNo = groupNo;
    }

    @Override
    public final void run() {
        MainActivity.retryChatOpen(this.activity, this.client, this.account, this.peer, this.groupNo);
    }
}
