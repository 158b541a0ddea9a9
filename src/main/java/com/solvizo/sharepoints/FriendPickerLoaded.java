package com.solvizo.sharepoints;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;

/**
 * Array-success callback carrying sixteen captured values, with the received JSONArray passed last
 * as the seventeenth argument.
 */
public final class FriendPickerLoaded implements MainActivity.ApiArraySuccess {
    public final MainActivity activity;
    public final MainActivity.Sheet sheet;
    public final ApiClient client;
    public final long account;
    public final long peer;
    public final String groupNo;
    /**
     * The LinkedHashSet, both lists, the int[] and the LinearLayout are shared with whoever built
     * this callback. Changes the target makes to them are visible to that creator.
     */
    public final LinkedHashSet picked;
    public final ArrayList rows;
    public final ArrayList names;
    /**
     * Three booleans and three longs occupy separate positions. Reordering same-typed ones
     * compiles silently, so keep them aligned with the target.
     */
    public final boolean multiple;
    public final int[] count;
    public final boolean groupMode;
    public final boolean forward;
    public final Runnable label;
    public final LinearLayout list;
    public final long exclude;

    public FriendPickerLoaded(MainActivity activity, MainActivity.Sheet sheet, ApiClient client, long account, long peer, String groupNo, LinkedHashSet picked, ArrayList rows, ArrayList names, boolean multiple, int[] count, boolean groupMode, boolean forward, Runnable label, LinearLayout list, long exclude) {
        this.activity = activity;
        this.sheet = sheet;
        this.client = client;
        this.account = account;
        this.peer = peer;
        this.groupNo = groupNo;
        this.picked = picked;
        this.rows = rows;
        this.names = names;
        this.multiple = multiple;
        this.count = count;
        this.groupMode = groupMode;
        this.forward = forward;
        this.label = label;
        this.list = list;
        this.exclude = exclude;
    }

    @Override
    public final void accept(JSONArray jsonArray) {
        MainActivity.showPickableFriends(this.activity, this.sheet, this.client, this.account, this.peer, this.groupNo, this.picked, this.rows, this.names, this.multiple, this.count, this.groupMode, this.forward, this.label, this.list, this.exclude, jsonArray);
    }
}
