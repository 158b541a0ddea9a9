package com.solvizo.sharepoints;

import android.view.View;

/**
 * Click handler passing one long and two strings, then the clicked view. The compiler does not
 * check the order of the two strings.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda958 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda958(MainActivity mainActivity, long longValue, String firstString, String secondString) {
        this.f$0 = mainActivity;
        this.f$1 = longValue;
        this.f$2 = firstString;
        this.f$3 = secondString;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$YVxddgTOseSyMrkdwc0F_f23MG4(this.f$0, this.f$1, this.f$2, this.f$3, view);
    }
}
