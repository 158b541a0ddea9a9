package com.solvizo.sharepoints;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Click handler passing a Sheet, JSONObject, EditText and long, then the clicked view. The
 * EditText itself is captured, not its text, so its content is read as of the click.
 */
public final class RemarkSaveClick implements View.OnClickListener {
    public final MainActivity activity;
    public final MainActivity.Sheet sheet;
    public final JSONObject friend;
    public final EditText input;
    public final long friendId;

    public RemarkSaveClick(MainActivity activity, MainActivity.Sheet sheet, JSONObject friend, EditText input, long friendId) {
        this.activity = activity;
        this.sheet = sheet;
        this.friend = friend;
        this.input = input;
        this.friendId = friendId;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.saveRemark(this.activity, this.sheet, this.friend, this.input, this.friendId, view);
    }
}
