package com.solvizo.sharepoints;

import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runnable that carries sixteen values captured at creation into a single MainActivity call.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda679 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    /**
     * The boolean[], ArrayList and JSONObject are held by reference. Changes the target makes to
     * them are seen by every other holder and by later runs.
     */
    public final /* synthetic */ boolean[] f$1;
    public final /* synthetic */ ArrayList f$2;
    public final /* synthetic */ Button f$3;
    public final /* synthetic */ ApiClient f$4;
    /**
     * Three booleans and three longs sit at separate positions. Same-typed slots can be swapped
     * without a compile error, so check each one against the target's parameters.
     */
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ boolean f$7;
    public final /* synthetic */ boolean f$8;
    public final /* synthetic */ JSONObject f$9;
    public final /* synthetic */ MainActivity.Sheet f$10;
    public final /* synthetic */ long f$11;
    public final /* synthetic */ long f$12;
    public final /* synthetic */ EditText f$13;
    public final /* synthetic */ String f$14;
    public final /* synthetic */ long f$15;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda679(MainActivity mainActivity, boolean[] flags, ArrayList list, Button button, ApiClient apiClient, boolean firstFlag, String firstString, boolean secondFlag, boolean thirdFlag, JSONObject json, MainActivity.Sheet sheet, long firstLong, long secondLong, EditText editText, String secondString, long thirdLong) {
        this.f$0 = mainActivity;
        this.f$1 = flags;
        this.f$2 = list;
        this.f$3 = button;
        this.f$4 = apiClient;
        this.f$5 = firstFlag;
        this.f$6 = firstString;
        this.f$7 = secondFlag;
        this.f$8 = thirdFlag;
        this.f$9 = json;
        this.f$10 = sheet;
        this.f$11 = firstLong;
        this.f$12 = secondLong;
        this.f$13 = editText;
        this.f$14 = secondString;
        this.f$15 = thirdLong;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$NaBkRTvOBIInWLFM4j2P7C1yIw8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15);
    }
}
