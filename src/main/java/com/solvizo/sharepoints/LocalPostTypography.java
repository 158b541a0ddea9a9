/*
 * Parses a post's JSON body into facts and draws them. facts() walks the body line by line and
 * starts a new fact at each line that opens with a field label for the post's category from
 * LocalLifeFormTemplates, or with the fixed note label, followed by a full-width colon. highlight,
 * summary and append each parse the body again through facts(). A fact's index records which field
 * it came from, and index 1 marks the highlighted fact.
 */
package com.solvizo.sharepoints;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Splits a post body into labelled facts and renders them as detail rows. */
final class LocalPostTypography {
    /**
     * index is the matched field's position in the category's field array; the note label gets 3,
     * and text before any label gets -1.
     */
    static final class Fact {
        final String label;
        final String value;
        final int index;
        Fact(String label, String value, int index) {
            this.label = label;
            this.value = value;
            this.index = index;
        }
    }

    /**
     * Text before the first label becomes a fallback-labelled fact, and each value is trimmed.
     * With fields A and B, the body "intro\nA：x\ny\nB：z" gives (fallback,"intro",-1), (A,"x\ny",0)
     * and (B,"z",1).
     */
    static List<Fact> facts(JSONObject item) {
        LocalLifeFormTemplates.Field[] fields =
                LocalLifeFormTemplates.forCategory(item.optString("category"));
        String body = item.optString("body");
        List<Fact> output = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        String label = null;
        int index = -1;
        // A limit of -1 keeps trailing empty lines; they only add newlines that the trim later
        // removes.
        for (String line : body.split("\n", -1)) {
            String matched = null;
            int matchedIndex = -1;
            // Fields are tried in array order, and the first label followed by the full-width
            // colon wins.
            for (int i = 0; i < fields.length; i++) {
                String prefix = fields[i].label + "：";
                if (line.startsWith(prefix)) {
                    matched = fields[i].label;
                    matchedIndex = i;
                    break;
                }
            }
            // The note label overrides any field match and always takes index 3, whatever its
            // position in the body.
            if (line.startsWith("补充说明：")) {
                matched = "补充说明";
                matchedIndex = 3;
            }
            if (matched != null) {
                if (label != null) output.add(new Fact(label, current.toString().trim(), index));
                else if (current.toString().trim().length() > 0)
                    output.add(new Fact("发布说明", current.toString().trim(), -1));
                // Skips the label and its one-character colon, so the rest of the line starts the
                // new value.
                current = new StringBuilder(line.substring(matched.length() + 1));
                label = matched;
                index = matchedIndex;
            } else {
                if (current.length() > 0) current.append('\n');
                current.append(line);
            }
        }
        // A body with no labelled line becomes one fallback fact; an empty or blank body gives an
        // empty list.
        if (label != null) output.add(new Fact(label, current.toString().trim(), index));
        else if (!body.trim().isEmpty()) output.add(new Fact("发布说明", body.trim(), -1));
        return output;
    }

    /**
     * Index 1 is the category's second field; returns null when that fact is missing or empty.
     */
    static Fact highlight(JSONObject item) {
        for (Fact fact : facts(item)) if (fact.index == 1 && !fact.value.isEmpty()) return fact;
        return null;
    }

    /**
     * Returns the first non-empty fact that is not the highlight, or the raw body when no such
     * fact exists.
     */
    static String summary(JSONObject item) {
        for (Fact fact : facts(item)) {
            if (fact.index != 1 && !fact.value.isEmpty()) return fact.value;
        }
        return item.optString("body");
    }

    /**
     * Seven categories share three accent colours; any other category, including an empty one,
     * gets the fourth.
     */
    static int accent(String category) {
        if ("rent".equals(category) || "hotel".equals(category)) return 0xff996728;
        if ("recycle".equals(category) || "food".equals(category)) return 0xffb34b32;
        if ("dental".equals(category) || "elder".equals(category)
                || "housekeeping".equals(category)) return 0xff307267;
        return 0xff755567;
    }

    /**
     * Adds a title and then one rounded row per fact. The index 1 row gets a warm background and a
     * larger, bold value in the category's accent colour.
     */
    static void append(LinearLayout parent, NativeDesign design, JSONObject item) {
        TextView title = design.text("信息详情", AppTheme.TEXT, 17, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = design.dp(20);
        parent.addView(title, titleParams);
        for (Fact fact : facts(item)) {
            boolean highlight = fact.index == 1;
            int color = accent(item.optString("category"));
            LinearLayout row = design.vertical();
            row.setPadding(design.dp(14), design.dp(13), design.dp(14), design.dp(14));
            row.setBackground(design.solid(highlight ? 0xfffff5ea : 0xfff7f8f8,
                    14, highlight ? 0xffead7bd : 0xffeaeded, 1));
            LinearLayout header = design.horizontal();
            header.setGravity(Gravity.CENTER_VERTICAL);
            // Index 0 shows "01" and index 2 shows "03"; the note (3) and fallback text (-1) show
            // "＋".
            TextView marker = design.plainText(fact.index >= 0 && fact.index < 3
                    ? "0" + (fact.index + 1) : "＋",
                    highlight ? color : AppTheme.MUTED, 11, true);
            marker.setGravity(Gravity.CENTER);
            marker.setBackground(design.solid(highlight ? 0xfff2e4cf : 0xffffffff, 6, 0, 0));
            header.addView(marker, new LinearLayout.LayoutParams(design.dp(27), design.dp(23)));
            TextView label = design.plainText(fact.label, AppTheme.MUTED, 12, false);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            labelParams.leftMargin = design.dp(9);
            header.addView(label, labelParams);
            row.addView(header);
            TextView value = design.plainText(fact.value, highlight ? color : AppTheme.TEXT,
                    highlight ? 19 : 15, highlight);
            value.setTextIsSelectable(true);
            value.setLineSpacing(design.dp(4), 1.08f);
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            valueParams.topMargin = design.dp(10);
            row.addView(value, valueParams);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = design.dp(10);
            parent.addView(row, rowParams);
        }
    }
}
