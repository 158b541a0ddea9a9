package com.solvizo.sharepoints;

import android.view.View;

import org.json.JSONArray;

/**
 * Click handler passing a flag, string, JSONArray and int, then the clicked view. The JSONArray is
 * held by reference, so the target sees its contents at click time.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda1134 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ JSONArray f$3;
    public final /* synthetic */ int f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda1134(MainActivity mainActivity, boolean flag, String str, JSONArray jsonArray, int i) {
        this.f$0 = mainActivity;
        this.f$1 = flag;
        this.f$2 = str;
        this.f$3 = jsonArray;
        this.f$4 = i;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$x3DQLldg7ATgCYS6DOR3JJoB16c(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
