package com.solvizo.sharepoints;

import android.view.View;

import org.json.JSONArray;

/**
 * Click handler passing a flag, string, JSONArray and int, then the clicked view. The JSONArray is
 * held by reference, so the target sees its contents at click time.
 */
public final class PostPhotoClick implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean uploaded;
    public final String title;
    public final JSONArray gallery;
    public final int index;

    public PostPhotoClick(MainActivity activity, boolean uploaded, String title, JSONArray gallery, int index) {
        this.activity = activity;
        this.uploaded = uploaded;
        this.title = title;
        this.gallery = gallery;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.openPostPhoto(this.activity, this.uploaded, this.title, this.gallery, this.index, view);
    }
}
