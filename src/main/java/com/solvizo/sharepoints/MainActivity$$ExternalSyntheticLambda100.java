package com.solvizo.sharepoints;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Click handler that keeps eight values from construction and passes them, with the clicked view
 * last, to one static MainActivity method.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda100 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ Button f$2;
    /**
     * The String[] and int[] are kept by reference, so changes made to them persist across clicks.
     */
    public final /* synthetic */ String[] f$3;
    public final /* synthetic */ int[] f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ MainActivity.Sheet f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda100(MainActivity mainActivity, EditText editText, Button button, String[] strings, int[] ints, EditText secondEditText, EditText thirdEditText, MainActivity.Sheet sheet) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = button;
        this.f$3 = strings;
        this.f$4 = ints;
        this.f$5 = secondEditText;
        this.f$6 = thirdEditText;
        this.f$7 = sheet;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$78PIdwIt4_C0EH8vJ2i9ODo1XrQ(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, view);
    }
}
