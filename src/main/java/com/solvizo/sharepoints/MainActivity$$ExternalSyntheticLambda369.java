package com.solvizo.sharepoints;

/**
 * SessionItem view action that calls MainActivity with one long and two strings fixed at creation.
 * It takes no arguments of its own.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda369 implements FriendsStore.SessionItem.ViewAction {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda369(MainActivity mainActivity, long longValue, String firstString, String secondString) {
        this.f$0 = mainActivity;
        this.f$1 = longValue;
        this.f$2 = firstString;
        this.f$3 = secondString;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$tXyCUkwAx7zy_pS1_4QRcxhjBPg(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}
