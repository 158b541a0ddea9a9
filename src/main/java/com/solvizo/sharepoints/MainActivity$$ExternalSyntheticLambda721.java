package com.solvizo.sharepoints;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Click handler passing a Sheet, JSONObject, EditText and long, then the clicked view. The
 * EditText itself is captured, not its text, so its content is read as of the click.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda721 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ MainActivity.Sheet f$1;
    public final /* synthetic */ JSONObject f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ long f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda721(MainActivity mainActivity, MainActivity.Sheet sheet, JSONObject json, EditText editText, long longValue) {
        this.f$0 = mainActivity;
        this.f$1 = sheet;
        this.f$2 = json;
        this.f$3 = editText;
        this.f$4 = longValue;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$aPK12TEP_jWinfQJoQnBdHpqjx4(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
