package com.solvizo.sharepoints;

import android.view.View;
import android.widget.Button;

/**
 * Click handler forwarding nine captured values and the clicked view to MainActivity.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda854 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    /**
     * Three strings and two longs alternate in this list. Same-typed arguments can be exchanged
     * without a compile error, so keep the order aligned with the target's signature.
     */
    public final /* synthetic */ String f$1;
    public final /* synthetic */ Button f$2;
    public final /* synthetic */ ApiClient f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ long f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ MainActivity.Sheet f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda854(MainActivity mainActivity, String firstString, Button button, ApiClient apiClient, long firstLong, String secondString, long secondLong, String thirdString, MainActivity.Sheet sheet) {
        this.f$0 = mainActivity;
        this.f$1 = firstString;
        this.f$2 = button;
        this.f$3 = apiClient;
        this.f$4 = firstLong;
        this.f$5 = secondString;
        this.f$6 = secondLong;
        this.f$7 = thirdString;
        this.f$8 = sheet;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$WwfT4qWteKb7_Ud1AjSryp580_o(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, view);
    }
}
