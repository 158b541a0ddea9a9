package com.solvizo.sharepoints;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;

/**
 * Array-success callback carrying sixteen captured values, with the received JSONArray passed last
 * as the seventeenth argument.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda940 implements MainActivity.ApiArraySuccess {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ MainActivity.Sheet f$1;
    public final /* synthetic */ ApiClient f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ String f$5;
    /**
     * The LinkedHashSet, both lists, the int[] and the LinearLayout are shared with whoever built
     * this callback. Changes the target makes to them are visible to that creator.
     */
    public final /* synthetic */ LinkedHashSet f$6;
    public final /* synthetic */ ArrayList f$7;
    public final /* synthetic */ ArrayList f$8;
    /**
     * Three booleans and three longs occupy separate positions. Reordering same-typed ones
     * compiles silently, so keep them aligned with the target.
     */
    public final /* synthetic */ boolean f$9;
    public final /* synthetic */ int[] f$10;
    public final /* synthetic */ boolean f$11;
    public final /* synthetic */ boolean f$12;
    public final /* synthetic */ Runnable f$13;
    public final /* synthetic */ LinearLayout f$14;
    public final /* synthetic */ long f$15;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda940(MainActivity mainActivity, MainActivity.Sheet sheet, ApiClient apiClient, long firstLong, long secondLong, String str, LinkedHashSet linkedHashSet, ArrayList list, ArrayList secondList, boolean firstFlag, int[] ints, boolean secondFlag, boolean thirdFlag, Runnable runnable, LinearLayout linearLayout, long thirdLong) {
        this.f$0 = mainActivity;
        this.f$1 = sheet;
        this.f$2 = apiClient;
        this.f$3 = firstLong;
        this.f$4 = secondLong;
        this.f$5 = str;
        this.f$6 = linkedHashSet;
        this.f$7 = list;
        this.f$8 = secondList;
        this.f$9 = firstFlag;
        this.f$10 = ints;
        this.f$11 = secondFlag;
        this.f$12 = thirdFlag;
        this.f$13 = runnable;
        this.f$14 = linearLayout;
        this.f$15 = thirdLong;
    }

    @Override
    public final void accept(JSONArray jsonArray) {
        MainActivity.$r8$lambda$LMevz6Y37lxNObIqTTp6AR_rJmE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, jsonArray);
    }
}
