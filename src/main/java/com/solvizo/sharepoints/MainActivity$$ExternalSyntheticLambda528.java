package com.solvizo.sharepoints;

import android.view.View;
import android.widget.TextView;

/**
 * Click handler forwarding a long, a string and a TextView, then the clicked view. The TextView is
 * captured separately from the view that got the click.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda528 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ TextView f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda528(MainActivity mainActivity, long longValue, String str, TextView textView) {
        this.f$0 = mainActivity;
        this.f$1 = longValue;
        this.f$2 = str;
        this.f$3 = textView;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$A_KWzPqMpxSeET3Hkh6UU5eH_0g(this.f$0, this.f$1, this.f$2, this.f$3, view);
    }
}
