package com.solvizo.sharepoints;

import android.view.View;

import org.json.JSONObject;

/**
 * Click handler forwarding a JSONObject, a long and a string, then the clicked view. The
 * JSONObject is held by reference, so later edits to it show at click time.
 */
public final class WishSupportClick implements View.OnClickListener {
    public final MainActivity activity;
    public final JSONObject wish;
    public final long wishId;
    public final String author;

    public WishSupportClick(MainActivity activity, JSONObject wish, long wishId, String author) {
        this.activity = activity;
        this.wish = wish;
        this.wishId = wishId;
        this.author = author;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.toggleWishSupport(this.activity, this.wish, this.wishId, this.author, view);
    }
}
