package com.solvizo.sharepoints;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Click handler that keeps eight values from construction and passes them, with the clicked view
 * last, to one static MainActivity method.
 */
public final class RealNameSubmit implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText name;
    public final Button submit;
    /**
     * The String[] and int[] are kept by reference, so changes made to them persist across clicks.
     */
    public final String[] codes;
    public final int[] selected;
    public final EditText number;
    public final EditText phone;
    public final MainActivity.Sheet sheet;

    public RealNameSubmit(MainActivity activity, EditText name, Button submit, String[] codes, int[] selected, EditText number, EditText phone, MainActivity.Sheet sheet) {
        this.activity = activity;
        this.name = name;
        this.submit = submit;
        this.codes = codes;
        this.selected = selected;
        this.number = number;
        this.phone = phone;
        this.sheet = sheet;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.submitRealName(this.activity, this.name, this.submit, this.codes, this.selected, this.number, this.phone, this.sheet, view);
    }
}
