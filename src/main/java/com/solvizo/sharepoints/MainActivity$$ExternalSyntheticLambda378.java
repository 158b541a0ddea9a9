package com.solvizo.sharepoints;

import org.json.JSONObject;

/**
 * Object-success callback carrying three longs and a StoreChatPanel. Reordering the three
 * same-typed longs goes unnoticed by the compiler, so keep them aligned with the target.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda378 implements MainActivity.ApiSuccess {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ StoreChatPanel f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda378(MainActivity mainActivity, long firstLong, long secondLong, long thirdLong, StoreChatPanel storeChatPanel) {
        this.f$0 = mainActivity;
        this.f$1 = firstLong;
        this.f$2 = secondLong;
        this.f$3 = thirdLong;
        this.f$4 = storeChatPanel;
    }

    @Override
    public final void accept(JSONObject json) {
        MainActivity.$r8$lambda$_mnJkfDVVHTT3A_FERv_R4FK5gw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, json);
    }
}
