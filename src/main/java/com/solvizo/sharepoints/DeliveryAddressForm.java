/*
 * A vertical form for a delivery address: recipient, phone, a region selector and a detail field,
 * all exposed for callers to read. load() and fillPlace() set the region and detail through
 * RegionData from a text address or a place object. addressLine() and initial() turn the current
 * entries back into one string or a JSON object.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class DeliveryAddressForm extends LinearLayout {
    final EditText recipient;
    final EditText phone;
    final RegionSelector region;
    final EditText detail;
    private final NativeDesign ui;

    DeliveryAddressForm(Context context, NativeDesign ui) {
        super(context);
        this.ui = ui;
        setOrientation(VERTICAL);
        recipient = input(this, ui, "收件人", "姓名", 40, false);
        phone = input(this, ui, "手机号码", "收件人手机号", 11, false);
        // Replaces the input type that input() set, while keeping its 11-character limit.
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        region = new RegionSelector(context, ui);
        addView(region, gap(ui, 16));
        detail = input(this, ui, "详细地址", "街道、小区、楼栋及门牌号", 400, true);
    }

    static LinearLayout.LayoutParams gap(NativeDesign ui, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = ui.dp(top);
        return p;
    }

    static EditText input(LinearLayout parent, NativeDesign ui, String label, String hint, int max, boolean multiline) {
        TextView tv = ui.plainText(label, AppTheme.TEXT, 13f, true);
        // Each label sits 16dp below the previous view, except when it is the parent's first
        // child, which gets no top margin.
        parent.addView(tv, gap(ui, parent.getChildCount() == 0 ? 0 : 16));
        EditText e = new EditText(parent.getContext());
        e.setVerticalScrollBarEnabled(false);
        e.setId(View.generateViewId());
        // Links the label to the field through the generated id, so accessibility services
        // announce them together.
        tv.setLabelFor(e.getId());
        e.setHint(hint);
        e.setContentDescription(label);
        e.setTextSize(14);
        e.setTextColor(AppTheme.TEXT);
        e.setHintTextColor(AppTheme.FAINT);
        e.setPadding(ui.dp(13f), ui.dp(13f), ui.dp(13f), ui.dp(13f));
        e.setBackground(ui.solid(AppTheme.FIELD_BG, 12f, AppTheme.STROKE, 1));
        // Caps typed or pasted length, e.g. 40 characters for the recipient and 400 for the
        // detail.
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        // Multi-line fields accept newlines and show 2 to 4 lines with text at the top; the others
        // are single-line with sentence capitalization.
        e.setInputType((multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) | InputType.TYPE_CLASS_TEXT);
        e.setSingleLine(!multiline);
        e.setMinHeight(ui.dp(50f));
        if (multiline) {
            e.setMinLines(2);
            e.setMaxLines(4);
            e.setGravity(Gravity.TOP);
        }
        parent.addView(e, gap(ui, 7));
        return e;
    }

    void load(String address) {
        RegionData.Parsed parsed = RegionData.get(getContext()).parse(address);
        region.setSelection(parsed.selection);
        detail.setText(parsed.detail);
    }

    void fillPlace(JSONObject place) {
        RegionData data = RegionData.get(getContext());
        RegionData.Selection selection = data.names(
            place.optString("province"), place.optString("city"), place.optString("district"));
        String source = place.optString("address");
        // The separate province, city and district names are tried first. Only if they do not form
        // a complete selection is the free-text address parsed, and its result is used only when
        // complete; otherwise the partial named selection stays.
        if (!selection.complete()) {
            RegionData.Parsed parsed = data.parse(source);
            if (parsed.selection.complete()) selection = parsed.selection;
        }
        region.setSelection(selection);
        // The detail is taken from the address text relative to whichever selection was chosen.
        detail.setText(data.detail(source, selection));
    }

    String addressLine() {
        // Region prefix, a space, then the trimmed detail; the space is added even when either
        // side is empty.
        return region.selection().prefix() + " " + detail.getText().toString().trim();
    }

    JSONObject initial() {
        // Starts from the region's own fields and adds the trimmed detail under the key detail; if
        // that put fails, the region fields are returned as they are.
        JSONObject value = region.selection().fields();
        try {
            value.put("detail", detail.getText().toString().trim());
        } catch (Exception ignored) {
        }
        return value;
    }
}
