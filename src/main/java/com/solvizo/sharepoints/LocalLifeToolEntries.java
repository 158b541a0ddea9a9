/*
 * Builds a horizontal row of two equal-width cards, one for each tool, "blessing" and "lotto".
 * Each card has a gradient background, a header with an icon and badge, a title and a note. A tap
 * starts LocalLifeToolsActivity with the card's tool name in the "tool" extra. Sizes, text views
 * and click handling go through the NativeDesign helpers passed in.
 */
package com.solvizo.sharepoints;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class LocalLifeToolEntries {
    static LinearLayout build(Activity activity, NativeDesign design) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int index = 0; index < 2; index++) {
            // item and tool are fresh locals on each pass. tool is effectively final, which lets
            // the click lambda capture it; the loop variable index itself could not be captured.
            int item = index;
            String tool = index == 0 ? "blessing" : "lotto";
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(design.dp(15), design.dp(15), design.dp(13), design.dp(14));
            // The gradient runs from top-left to bottom-right, with a different color pair for
            // each card.
            GradientDrawable background = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR, item == 0
                    ? new int[]{0xfffaede2, 0xfffef8ef}
                    : new int[]{0xffe9eef4, 0xfff7fafc});
            background.setCornerRadius(design.dp(19));
            background.setStroke(design.dp(1),
                    item == 0 ? 0xfff0dfcc : 0xffdfe7ef);
            card.setBackground(background);
            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(activity);
            icon.setImageResource(item == 0
                    ? R.drawable.ic_life_blessing : R.drawable.ic_life_lotto);
            int iconSize = design.dp(42);
            header.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
            TextView badge = design.text(index == 0 ? "十三愿" : "六种玩法",
                    index == 0 ? 0xffa37a4d : 0xff6f8da7, 10, false);
            badge.setGravity(Gravity.END);
            // Giving the badge zero width and weight 1 lets it fill the header space left after
            // the 42 dp icon, and END gravity pushes its text to the right edge.
            header.addView(badge, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            card.addView(header);
            TextView title = design.text(index == 0 ? "祈福许愿" : "彩票模拟",
                    index == 0 ? 0xff794d3c : 0xff45657f, 17, true);
            // Sets the title typeface to sans-serif-medium in normal style.
            title.setTypeface(android.graphics.Typeface.create(
                    "sans-serif-medium", android.graphics.Typeface.NORMAL));
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.topMargin = design.dp(10);
            card.addView(title, titleParams);
            TextView note = design.text(index == 0
                    ? "记心愿 · 抽签 · 祈福卡" : "摇彩球 · 机选 · 号码算法",
                    index == 0 ? 0xffaa8c72 : 0xff8498aa, 10, false);
            note.setLineSpacing(design.dp(3), 1);
            LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            noteParams.topMargin = design.dp(4);
            card.addView(note, noteParams);
            // A single content description lets screen readers announce the whole card as one
            // item.
            card.setContentDescription(index == 0
                    ? "祈福许愿，十三愿与祈福卡" : "彩票模拟，六种娱乐玩法");
            design.bindClick(card, view -> activity.startActivity(
                    new Intent(activity, LocalLifeToolsActivity.class)
                            .putExtra("tool", tool)));
            // Zero width with weight 1 splits the row equally between the two cards. MATCH_PARENT
            // height stretches both cards to the row's height. Only the second card gets an 11 dp
            // left margin, which forms the gap between them.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            if (index == 1) params.leftMargin = design.dp(11);
            row.addView(card, params);
        }
        return row;
    }

    private LocalLifeToolEntries() {}
}
