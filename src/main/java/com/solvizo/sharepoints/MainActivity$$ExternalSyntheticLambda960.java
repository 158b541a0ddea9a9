package com.solvizo.sharepoints;

import android.view.View;

import org.json.JSONObject;

/**
 * Click handler forwarding a JSONObject, a long and a string, then the clicked view. The
 * JSONObject is held by reference, so later edits to it show at click time.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda960 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ String f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda960(MainActivity mainActivity, JSONObject json, long longValue, String str) {
        this.f$0 = mainActivity;
        this.f$1 = json;
        this.f$2 = longValue;
        this.f$3 = str;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$LOhOeWVdzB398wIuObkhhnd02AQ(this.f$0, this.f$1, this.f$2, this.f$3, view);
    }
}
