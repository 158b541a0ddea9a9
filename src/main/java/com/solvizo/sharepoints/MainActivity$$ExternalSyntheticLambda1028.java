package com.solvizo.sharepoints;

/**
 * Runnable that replays six values captured at creation. Every run makes the same MainActivity
 * call with the same arguments, so running it twice repeats that call.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda1028 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ FriendsLightUi.ChatInputBar f$4;
    public final /* synthetic */ String f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda1028(MainActivity mainActivity, long firstLong, long secondLong, String firstString, FriendsLightUi.ChatInputBar chatInputBar, String secondString) {
        this.f$0 = mainActivity;
        this.f$1 = firstLong;
        this.f$2 = secondLong;
        this.f$3 = firstString;
        this.f$4 = chatInputBar;
        this.f$5 = secondString;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$3WYco3cnTTek2iWqo4AuT09ZD0g(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
