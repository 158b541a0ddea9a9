package com.solvizo.sharepoints;

import org.json.JSONObject;

/**
 * Success callback with two longs and a string fixed at creation. The received JSONObject goes
 * last; swapping the two longs would still compile.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda1027 implements MainActivity.ApiSuccess {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ String f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda1027(MainActivity mainActivity, long firstLong, long secondLong, String str) {
        this.f$0 = mainActivity;
        this.f$1 = firstLong;
        this.f$2 = secondLong;
        this.f$3 = str;
    }

    @Override
    public final void accept(JSONObject json) {
        MainActivity.$r8$lambda$Mpq4nxHOwOQx4pBpmIBYoJGrWCc(this.f$0, this.f$1, this.f$2, this.f$3, json);
    }
}
