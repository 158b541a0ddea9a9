package com.solvizo.sharepoints;

import android.view.View;
import android.widget.Button;

import java.util.Set;

import org.json.JSONArray;

/**
 * Click handler forwarding eleven captured values and the clicked view. Both JSONArrays and the
 * Set are held by reference, so edits made after construction are visible when the click fires.
 */
public final class FriendPickerConfirm implements View.OnClickListener {
    public final MainActivity activity;
    public final Button confirm;
    /**
     * Four strings and two JSONArrays share types. Swapping any pair still compiles, so the order
     * must follow the target's parameters.
     */
    public final String mode;
    public final String groupNo;
    public final String me;
    public final JSONArray contacts;
    public final JSONArray members;
    public final String name;
    public final ApiClient client;
    public final long account;
    public final Set picked;
    public final MainActivity.Sheet sheet;

    public FriendPickerConfirm(MainActivity activity, Button confirm, String mode, String groupNo, String me, JSONArray contacts, JSONArray members, String name, ApiClient client, long account, Set picked, MainActivity.Sheet sheet) {
        this.activity = activity;
        this.confirm = confirm;
        this.mode = mode;
        this.groupNo = groupNo;
        this.me = me;
        this.contacts = contacts;
        this.members = members;
        this.name = name;
        this.client = client;
        this.account = account;
        this.picked = picked;
        this.sheet = sheet;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.confirmPickedFriends(this.activity, this.confirm, this.mode, this.groupNo, this.me, this.contacts, this.members, this.name, this.client, this.account, this.picked, this.sheet, view);
    }
}
