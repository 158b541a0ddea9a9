/*
 * Binds one moment's id, author and label to a click listener, so each click forwards them with
 * the tapped view to MainActivity.sendMomentLike.
 */
package com.solvizo.sharepoints;

import android.view.View;
import android.widget.TextView;

public final class MomentLikeClick implements View.OnClickListener {
    public final MainActivity activity;
    public final long momentId;
    public final String author;
    public final TextView label;

    public MomentLikeClick(MainActivity activity, long momentId, String author, TextView label) {
        this.activity = activity;
        this.momentId = momentId;
        this.author = author;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        // The listener holds no logic of its own; every field is passed through unchanged on each
        // click.
        MainActivity.sendMomentLike(this.activity, this.momentId, this.author, this.label, view);
    }
}
