package com.solvizo.sharepoints;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Click handler forwarding a double, two EditTexts, a Sheet and a Button, then the clicked view.
 * The double is fixed at creation, but the EditTexts hold whatever text they have at click time.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda984 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ double f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ MainActivity.Sheet f$4;
    public final /* synthetic */ Button f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda984(MainActivity mainActivity, double d, EditText editText, EditText secondEditText, MainActivity.Sheet sheet, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = d;
        this.f$2 = editText;
        this.f$3 = secondEditText;
        this.f$4 = sheet;
        this.f$5 = button;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$ahob_0KnoGiLjGQawVdcgjb6jMI(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
