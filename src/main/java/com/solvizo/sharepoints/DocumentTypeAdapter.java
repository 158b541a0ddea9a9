package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Labels come from names, indexed by position, not from the items given to the superclass. Names
 * must be at least as long as items, or indexing throws.
 */
class DocumentTypeAdapter extends ArrayAdapter<String> {
    final MainActivity activity;
    final String[] names;

    DocumentTypeAdapter(MainActivity activity, Context context, int resource, String[] items, String[] names) {
        super(context, resource, items);
        this.activity = activity;
        this.names = names;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh TextView is built on every call and convertView is ignored. The ▾ suffix appears
        // only on the collapsed view.
        TextView dropdown = this.activity.ui.text(this.names[position] + "  ▾", AppTheme.TEXT, 14.0f, false);
        dropdown.setGravity(Gravity.CENTER_VERTICAL);
        dropdown.setPadding(this.activity.ui.dp(14.0f), 0, this.activity.ui.dp(14.0f), 0);
        dropdown.setMinHeight(this.activity.ui.dp(48.0f));
        return dropdown;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView row = this.activity.ui.text(this.names[position], AppTheme.TEXT, 14.0f, false);
        row.setBackgroundColor(Color.WHITE);
        row.setPadding(this.activity.ui.dp(16.0f), this.activity.ui.dp(14.0f), this.activity.ui.dp(16.0f), this.activity.ui.dp(14.0f));
        return row;
    }
}
