/*
 * Shows three labelled dropdowns side by side for choosing a province, city and district from
 * RegionData. The current choice lives in one immutable Selection; a user pick builds a new one
 * that clears the levels below it, then refresh rebuilds all three adapters from that Selection
 * and the optional change callback runs. setSelection and setNames replace the Selection from code
 * and refresh the dropdowns without running the callback.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class RegionSelector extends LinearLayout {
    final Spinner provinceSpinner, citySpinner, districtSpinner;
    private final NativeDesign ui;
    private final RegionData data;
    /**
     * Starts empty; it is replaced, never modified, and is the only state refresh reads.
     */
    private RegionData.Selection selection = new RegionData.Selection(null, null, null);
    /**
     * Optional listener run after each user pick that alters the selection.
     */
    private Runnable changed;

    RegionSelector(Context context, final NativeDesign design) {
        super(context);
        ui = design;
        data = RegionData.get(context);
        setOrientation(HORIZONTAL);
        provinceSpinner = choice("省份", "选择省份", 0);
        citySpinner = choice("城市", "选择城市", 1);
        districtSpinner = choice("区 / 县", "选择区县", 2);
        // refresh touches all three spinners, so it runs only after each has been created.
        refresh();
    }

    /**
     * level 0, 1 or 2 tells the listener which part of the Selection this spinner edits; the
     * placeholder stored as the tag becomes row 0 and part of the content description in update.
     */
    private Spinner choice(String title, String placeholder, final int level) {
        LinearLayout block = ui.vertical();
        TextView label = ui.plainText(title, AppTheme.MUTED, 12, false);
        block.addView(label);
        Spinner spinner = new Spinner(getContext(), Spinner.MODE_DROPDOWN);
        // setLabelFor needs a view id, so one is generated for the spinner.
        spinner.setId(View.generateViewId());
        label.setLabelFor(spinner.getId());
        spinner.setTag(placeholder);
        spinner.setBackground(ui.solid(AppTheme.CARD, 12, AppTheme.STROKE, 1));
        spinner.setPopupBackgroundDrawable(ui.solid(AppTheme.CARD, 12, AppTheme.STROKE, 1));
        spinner.setPadding(ui.dp(8), 0, ui.dp(6), 0);
        LinearLayout.LayoutParams stretch = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(50));
        stretch.topMargin = ui.dp(7);
        block.addView(spinner, stretch);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (level > 0) params.leftMargin = ui.dp(8);
        addView(block, params);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view,
                                       int position, long id) {
                // Row 0 is a placeholder Area with an empty code, mapped to null so choosing it
                // clears that level.
                Object item = parent.getSelectedItem();
                RegionData.Area value = item instanceof RegionData.Area
                    && !((RegionData.Area) item).code.isEmpty() ? (RegionData.Area) item : null;
                RegionData.Area current = level == 0 ? selection.province
                    : level == 1 ? selection.city : selection.district;
                // Any event reporting the item already stored, including those that follow refresh
                // setting new adapters and positions, ends here, so refresh and the callback do
                // not run again for it.
                if (same(value, current)) return;
                if (level == 0) {
                    // A new province clears city and district, and a province with exactly one
                    // city gets it at once, as RegionData.names and parse do.
                    List<RegionData.Area> cities = data.cities(value);
                    selection = new RegionData.Selection(value, cities.size() == 1 ? cities.get(0)
                        : null, null);
                } else if (level == 1) {
                    // A new city clears the district.
                    selection = new RegionData.Selection(selection.province, value, null);
                } else {
                    selection = new RegionData.Selection(selection.province, selection.city, value);
                }
                // The callback runs after refresh, so selection() already returns the new value
                // inside it.
                refresh();
                if (changed != null) changed.run();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    /**
     * True when both are null, the same object, or share a code.
     */
    private boolean same(RegionData.Area left, RegionData.Area right) {
        return left == right || left != null && right != null && left.code.equals(right.code);
    }

    /**
     * Builds a fresh adapter of the placeholder plus values, selects the row whose code equals
     * current or row 0 when none does, and dims and disables the spinner when its parent level is
     * unset.
     */
    private void update(Spinner spinner, List<RegionData.Area> values,
                        RegionData.Area current, boolean enabled) {
        List<RegionData.Area> all = new ArrayList<>();
        all.add(new RegionData.Area("", String.valueOf(spinner.getTag())));
        all.addAll(values);
        spinner.setAdapter(new ArrayAdapter<RegionData.Area>(getContext(),
                android.R.layout.simple_spinner_item, all) {
            // Closed rows get the dropdown icon and no padding, popup rows get padding and no
            // icon; row 0 uses the faint color to read as a placeholder.
            private View style(View view, boolean popup, int position) {
                TextView text = (TextView) view;
                text.setTextSize(popup ? 14 : 13);
                text.setTextColor(position == 0 ? AppTheme.FAINT : AppTheme.TEXT);
                text.setSingleLine(true);
                // Keep every choice on one row.
                text.setEllipsize(TextUtils.TruncateAt.END);
                text.setGravity(Gravity.CENTER_VERTICAL);
                text.setMinHeight(ui.dp(48));
                text.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, popup ? 0 : R.drawable.ic_region_dropdown, 0);
                text.setCompoundDrawablePadding(ui.dp(3));
                if (!popup) text.setPadding(0, 0, 0, 0);
                if (popup) text.setPadding(ui.dp(16), ui.dp(10), ui.dp(12), ui.dp(10));
                return text;
            }

            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                return style(super.getView(position, convertView, parent), false, position);
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        android.view.ViewGroup parent) {
                return style(super.getDropDownView(position, convertView, parent), true, position);
            }
        });
        int index = 0;
        if (current != null) {
            // Starts at 1 so the placeholder, whose code is empty, is never matched.
            for (int i = 1; i < all.size(); i++) if (same(all.get(i), current)) {
                index = i;
                break;
            }
        }
        // false asks the spinner not to animate the jump to the row.
        spinner.setSelection(index, false);
        spinner.setEnabled(enabled);
        spinner.setAlpha(enabled ? 1 : .55f);
        spinner.setContentDescription(spinner.getTag() + "：" + (current == null ? "未选择" : current.name));
    }

    /**
     * City options follow the chosen province and district options the chosen city, so an unset
     * parent leaves the child list holding only the placeholder.
     */
    private void refresh() {
        update(provinceSpinner, data.provinces, selection.province, true);
        update(citySpinner, data.cities(selection.province), selection.city, selection.province != null);
        update(districtSpinner, data.districts(selection.city), selection.district,
            selection.city != null);
    }

    RegionData.Selection selection() {
        return selection;
    }

    /**
     * Replaces the state and redraws; the change callback is not run.
     */
    void setSelection(RegionData.Selection value) {
        selection = value;
        refresh();
    }

    void setNames(String province, String city, String district) {
        setSelection(data.names(province, city, district));
    }

    /**
     * Keeps a single listener; a later call replaces it.
     */
    void onChange(Runnable value) {
        changed = value;
    }
}
