package com.solvizo.sharepoints;

import android.view.View;
import android.widget.Button;

import java.util.Set;

import org.json.JSONArray;

/**
 * Click handler forwarding eleven captured values and the clicked view. Both JSONArrays and the
 * Set are held by reference, so edits made after construction are visible when the click fires.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda885 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Button f$1;
    /**
     * Four strings and two JSONArrays share types. Swapping any pair still compiles, so the order
     * must follow the target's parameters.
     */
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ JSONArray f$5;
    public final /* synthetic */ JSONArray f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ ApiClient f$8;
    public final /* synthetic */ long f$9;
    public final /* synthetic */ Set f$10;
    public final /* synthetic */ MainActivity.Sheet f$11;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda885(MainActivity mainActivity, Button button, String firstString, String secondString, String thirdString, JSONArray jsonArray, JSONArray secondJsonArray, String fourthString, ApiClient apiClient, long longValue, Set set, MainActivity.Sheet sheet) {
        this.f$0 = mainActivity;
        this.f$1 = button;
        this.f$2 = firstString;
        this.f$3 = secondString;
        this.f$4 = thirdString;
        this.f$5 = jsonArray;
        this.f$6 = secondJsonArray;
        this.f$7 = fourthString;
        this.f$8 = apiClient;
        this.f$9 = longValue;
        this.f$10 = set;
        this.f$11 = sheet;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$Y_aotyRCHJaW8AN1m01_2tviddo(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, view);
    }
}
