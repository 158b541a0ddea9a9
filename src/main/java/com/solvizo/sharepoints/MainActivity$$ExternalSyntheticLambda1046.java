package com.solvizo.sharepoints;

/**
 * Runnable with the same values as MainActivity$$ExternalSyntheticLambda1045, but with the
 * ApiClient last here. Match each target's parameter list rather than the other class.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda1046 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ Runnable f$4;
    public final /* synthetic */ ApiClient f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda1046(MainActivity mainActivity, long firstLong, long secondLong, String str, Runnable runnable, ApiClient apiClient) {
        this.f$0 = mainActivity;
        this.f$1 = firstLong;
        this.f$2 = secondLong;
        this.f$3 = str;
        this.f$4 = runnable;
        this.f$5 = apiClient;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$Qh8JSCbCaNHOifpmfdP6cOIhvvE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
