package com.solvizo.sharepoints;

/**
 * SessionItem view action that calls MainActivity with one long and two strings fixed at creation.
 * It takes no arguments of its own.
 */
public final class ChatRowOpen implements FriendsStore.SessionItem.ViewAction {
    public final MainActivity activity;
    public final long peer;
    public final String name;
    public final String groupNo;

    public ChatRowOpen(MainActivity activity, long peer, String name, String groupNo) {
        this.activity = activity;
        this.peer = peer;
        this.name = name;
        this.groupNo = groupNo;
    }

    @Override
    public final void run() {
        MainActivity.openChatRow(this.activity, this.peer, this.name, this.groupNo);
    }
}
