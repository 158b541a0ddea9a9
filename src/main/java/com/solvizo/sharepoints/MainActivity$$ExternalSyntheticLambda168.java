package com.solvizo.sharepoints;

import org.json.JSONObject;

/**
 * Object-success callback with the ApiClient, two longs and a string fixed at creation, and the
 * JSONObject appended last. Exchanging the two longs still compiles.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda168 implements MainActivity.ApiSuccess {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ ApiClient f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ String f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda168(MainActivity mainActivity, ApiClient apiClient, long firstLong, long secondLong, String str) {
        this.f$0 = mainActivity;
        this.f$1 = apiClient;
        this.f$2 = firstLong;
        this.f$3 = secondLong;
        this.f$4 = str;
    }

    @Override
    public final void accept(JSONObject json) {
        MainActivity.$r8$lambda$reSouND_qaaFp_Xp_Io4VVxlcTU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, json);
    }
}
