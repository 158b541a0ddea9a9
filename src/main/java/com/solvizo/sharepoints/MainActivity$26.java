package com.solvizo.sharepoints;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Labels come from names, indexed by position, not from the items given to the superclass. Names
 * must be at least as long as items, or indexing throws.
 */
class MainActivity$26 extends ArrayAdapter<String> {
    final /* synthetic */ MainActivity this$0;
    final /* synthetic */ String[] val$names;

    MainActivity$26(final MainActivity activity, Context context, int usesPadding, String[] items, final String[] names) {
        super(context, usesPadding, items);
        this.this$0 = activity;
        this.val$names = names;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh TextView is built on every call and convertView is ignored. The ▾ suffix appears
        // only on the collapsed view.
        TextView dropdown = this.this$0.ui.text(this.val$names[position] + "  ▾", AppTheme.TEXT, 14.0f, false);
        dropdown.setGravity(16);
        dropdown.setPadding(this.this$0.ui.dp(14.0f), 0, this.this$0.ui.dp(14.0f), 0);
        dropdown.setMinHeight(this.this$0.ui.dp(48.0f));
        return dropdown;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView row = this.this$0.ui.text(this.val$names[position], AppTheme.TEXT, 14.0f, false);
        // -1 is opaque white, 0xFFFFFFFF.
        row.setBackgroundColor(-1);
        row.setPadding(this.this$0.ui.dp(16.0f), this.this$0.ui.dp(14.0f), this.this$0.ui.dp(16.0f), this.this$0.ui.dp(14.0f));
        return row;
    }
}
