package com.solvizo.sharepoints;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Click handler forwarding a double, two EditTexts, a Sheet and a Button, then the clicked view.
 * The double is fixed at creation, but the EditTexts hold whatever text they have at click time.
 */
public final class WithdrawalSubmit implements View.OnClickListener {
    public final MainActivity activity;
    public final double available;
    public final EditText amountField;
    public final EditText accountField;
    public final MainActivity.Sheet sheet;
    public final Button submit;

    public WithdrawalSubmit(MainActivity activity, double available, EditText amountField, EditText accountField, MainActivity.Sheet sheet, Button submit) {
        this.activity = activity;
        this.available = available;
        this.amountField = amountField;
        this.accountField = accountField;
        this.sheet = sheet;
        this.submit = submit;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.submitWithdrawal(this.activity, this.available, this.amountField, this.accountField, this.sheet, this.submit, view);
    }
}
