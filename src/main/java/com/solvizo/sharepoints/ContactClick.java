package com.solvizo.sharepoints;

import android.view.View;

/**
 * Click handler passing one long and two strings, then the clicked view. The compiler does not
 * check the order of the two strings.
 */
public final class ContactClick implements View.OnClickListener {
    public final MainActivity activity;
    public final long peer;
    public final String name;
    public final String groupNo;

    public ContactClick(MainActivity activity, long peer, String name, String groupNo) {
        this.activity = activity;
        this.peer = peer;
        this.name = name;
        this.groupNo = groupNo;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.openContactChat(this.activity, this.peer, this.name, this.groupNo, view);
    }
}
