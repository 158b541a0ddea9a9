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
        TextView dropdown = activity.ui.text(names[position] + "  ▾", AppTheme.TEXT, 14, false);
        dropdown.setGravity(Gravity.CENTER_VERTICAL);
        dropdown.setPadding(activity.ui.dp(14), 0, activity.ui.dp(14), 0);
        dropdown.setMinHeight(activity.ui.dp(48));
        return dropdown;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView row = activity.ui.text(names[position], AppTheme.TEXT, 14, false);
        row.setBackgroundColor(Color.WHITE);
        row.setPadding(activity.ui.dp(16), activity.ui.dp(14), activity.ui.dp(16), activity.ui.dp(14));
        return row;
    }
}
