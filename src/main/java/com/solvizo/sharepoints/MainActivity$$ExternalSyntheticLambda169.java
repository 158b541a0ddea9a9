package com.solvizo.sharepoints;

/**
 * Runnable with the same captured values and order as MainActivity$$ExternalSyntheticLambda168 but
 * no response object. Each run repeats the identical call.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda169 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ ApiClient f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ String f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda169(MainActivity mainActivity, ApiClient apiClient, long firstLong, long secondLong, String str) {
        this.f$0 = mainActivity;
        this.f$1 = apiClient;
        this.f$2 = firstLong;
        this.f$3 = secondLong;
        this.f$4 = str;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$ZKTKojNeqt4BHsOkvCRzE_fSzjk(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
