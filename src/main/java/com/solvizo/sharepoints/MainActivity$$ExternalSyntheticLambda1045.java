package com.solvizo.sharepoints;

import org.json.JSONArray;

/**
 * Array-success callback. The ApiClient, two longs, string and follow-up Runnable are fixed at
 * creation, and the received JSONArray goes last.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda1045 implements MainActivity.ApiArraySuccess {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ ApiClient f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ Runnable f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda1045(MainActivity mainActivity, ApiClient apiClient, long firstLong, long secondLong, String str, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = apiClient;
        this.f$2 = firstLong;
        this.f$3 = secondLong;
        this.f$4 = str;
        this.f$5 = runnable;
    }

    @Override
    public final void accept(JSONArray jsonArray) {
        // Argument order must match the target's parameters. The two longs share a type, so a swap
        // goes unnoticed.
        MainActivity.$r8$lambda$wxxU5HNt9H4qXQtTszpl_je0BuY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, jsonArray);
    }
}
