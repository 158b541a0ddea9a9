/*
 * Builds the mall screens' Android view trees in code and returns each one to the caller. The
 * pieces are the bottom sub-navigation, the search bar, the section tabs, the category carousel, a
 * two-column product grid with section badges, the group-buying panel, message, cart and "mine"
 * headers and rows, and live activity cards with a countdown. The only fields are the context, the
 * NativeDesign helper and an optional back handler. Selection, counts and product data come in as
 * arguments on every call, and taps go out through the small listener interfaces declared here.
 * Sizes go through the helper's dp conversion or the page inset. Product fields are read from
 * JSONObjects with opt* defaults, plus AppData lookups for labels, prices and flags. Several entry
 * and pulse animations check MotionKit.reduced first and then leave the view at its final, fully
 * visible state.
 */
package com.solvizo.sharepoints;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-screen state beyond the constructor arguments. Whether onBack is null decides
 * several things: whether headers show a back-button row or a plain title, whether the search bar
 * has a back button, and how much top padding the section header gets.
 */
final class MallLightUi {

    /**
     * Keys handed to OnBottomTabListener.onTab. buildSubNav compares them with selectedKey, and
     * topBackground uses them to pick the header background.
     */
    static final String BOTTOM_CATEGORY = "category";
    static final String BOTTOM_MESSAGE = "message";
    static final String BOTTOM_CART = "cart";
    static final String BOTTOM_MINE = "mine";

    /**
     * Section keys. SECTION_KEYS lists them in the same order as the SECTION_TABS labels.
     */
    static final String TAB_POINTS = "POINTS";
    static final String TAB_CONTRIBUTION = "CONTRIBUTION";
    static final String TAB_SPECIAL = "SPECIAL";
    static final String TAB_GROUP = "GROUP";
    static final String TAB_ZERO = "ZERO";
    static final String TAB_CASH = "CASH";

    /**
     * Labels and keys are paired only by array index in buildSectionTabs, so both arrays must keep
     * the same length and order. Each label's character count, floored at 2, is also its layout
     * weight. For example, the three-character contribution tab gets weight 3 against weight 2 for
     * the two-character points tab.
     */
    static final String[] SECTION_TABS = {"积分", "贡献值", "会员", "拼团", "零元购", "商城"};
    static final String[] SECTION_KEYS = {TAB_POINTS, TAB_CONTRIBUTION, TAB_SPECIAL, TAB_GROUP, TAB_ZERO, TAB_CASH};
    /**
     * Section tab text sizes in sp. buildSectionTabs uses them for the initial look and
     * applyTabVisual animates between them, so changing one changes both the static and the
     * animated state.
     */
    private static final float TAB_SIZE_IDLE = 14.5f;
    private static final float TAB_SIZE_ACTIVE = 16f;

    /**
     * Fallback labels, used when buildCategoryGrid gets null or an empty array. There are 19 of
     * them. With five columns, page one holds the first five and page two holds three rows: two
     * full rows and a last row of four cells plus one blank pad.
     */
    static final String[] DEFAULT_CATEGORY_LABELS = {
            "推荐", "家具", "百货", "食品", "水果", "医药", "家电", "办公用品", "车品",
            "男装", "女装", "手机", "内衣", "鞋包", "母婴", "美妆", "家纺", "饰品", "电脑配件"
    };

    /**
     * Shared text and line colors, package-visible so other mall views can match them. The price
     * color follows the theme orange.
     */
    static final int TAO_PRICE = AppTheme.ORANGE;
    static final int TAO_TITLE = Color.rgb(51, 51, 51);
    static final int TAO_BLACK = Color.rgb(34, 34, 34);
    static final int TAO_SUB = AppTheme.FAINT;
    static final int TAO_HINT = Color.rgb(187, 187, 187);
    static final int TAO_DIVIDER = Color.rgb(238, 238, 238);
    /**
     * Gap between grid cards in dp. buildProductGrid uses it both as the real top margin and left
     * margin and as the amount added to a column's running height estimate.
     */
    private static final int CARD_GAP = 6;
    /**
     * Cells per category row. Any label count above this turns the category grid into a two-page
     * pager with dots.
     */
    private static final int CATEGORY_COLS = 5;
    /**
     * Cover height in dp for grid cards. It is the first term of estimateCardHeightDp and is also
     * what imageHeightForProduct returns.
     */
    private static final int GRID_IMAGE_HEIGHT = 158;

    private final Context context;
    private final NativeDesign ui;
    private final View.OnClickListener onBack;

    /**
     * Builds without a back handler. Headers then show a title or eyebrow text in place of a back
     * row, and the search bar starts directly with its field.
     */
    MallLightUi(Context context, NativeDesign ui) {
        this(context, ui, null);
    }

    MallLightUi(Context context, NativeDesign ui, View.OnClickListener onBack) {
        this.context = context;
        this.ui = ui;
        this.onBack = onBack;
    }

    /**
     * Message, cart and mine get the orange-to-brand left-to-right gradient. Any other key,
     * including the category key and null, gets the flat pink page color. A new drawable is
     * created on every call.
     */
    static Drawable topBackground(String selectedKey) {
        if (BOTTOM_MESSAGE.equals(selectedKey)
                || BOTTOM_CART.equals(selectedKey)
                || BOTTOM_MINE.equals(selectedKey)) {
            return new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{AppTheme.ORANGE, AppTheme.BRAND}
            );
        }
        return new ColorDrawable(MallDetailUi.PINK_BG);
    }

    /**
     * Lays out three cells: a 44dp back button, a weighted centered title, and an empty 44dp view
     * on the right. The right view balances the button so the title is centered on the whole row.
     * buildCartHeader fetches the title as child index 1, so this child order must stay as it is.
     */
    private LinearLayout backRow(String title) {
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout back = AppNavigation.back(context, ui, onBack);
        back.setTag("mall_back_button");
        row.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView txt = ui.plainText(title, Color.WHITE, 12, true);
        txt.setGravity(Gravity.CENTER);
        row.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View ph = new View(context);
        row.addView(ph, new LinearLayout.LayoutParams(dp(44), dp(44)));
        return row;
    }

    /**
     * Delegates to the design helper, so every size in this class uses its density conversion.
     */
    int dp(float value) {
        return ui.dp(value);
    }

    /**
     * Returns 2.8% of the screen width in pixels, but never less than 10dp. Example: 1080px wide
     * at density 3 gives 30px against a 30px floor, so 30. At 720px the share is round(20.16) =
     * 20, which loses to the 30px floor.
     */
    int pageInsetPx() {
        int px = context.getResources().getDisplayMetrics().widthPixels;
        int inset = Math.round(px * 0.028f);
        return Math.max(dp(10), inset);
    }

    /**
     * Full-width, wrap-height params with only a dp top margin.
     */
    LinearLayout.LayoutParams pageBlockLp(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(topDp);
        return lp;
    }

    /**
     * Adds the page inset on both sides to pageBlockLp. Blocks placed with it line up with the
     * search bar, which pads its sides by the same pageInsetPx value.
     */
    LinearLayout.LayoutParams insetBlockLp(int topDp) {
        LinearLayout.LayoutParams lp = pageBlockLp(topDp);
        int inset = pageInsetPx();
        lp.leftMargin = inset;
        lp.rightMargin = inset;
        return lp;
    }

    /**
     * Builds a 1dp divider above a row of four equal-weight tabs. The key passed for each tab is
     * what the listener receives. The separate icon-type string is the MallIcons lookup name,
     * which is "user" for the mine tab rather than its key.
     */
    LinearLayout buildSubNav(String selectedKey, OnBottomTabListener listener) {
        LinearLayout nav = ui.vertical();
        nav.setBackgroundColor(AppTheme.CARD);
        View divider = new View(context);
        divider.setBackgroundColor(TAO_DIVIDER);
        nav.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, dp(4), 0, dp(2));
        addBottomTab(row, BOTTOM_CATEGORY, "category", "商品分类", selectedKey, listener);
        addBottomTab(row, BOTTOM_MESSAGE, "message", "消息", selectedKey, listener);
        addBottomTab(row, BOTTOM_CART, "cart", "购物车", selectedKey, listener);
        addBottomTab(row, BOTTOM_MINE, "user", "我的商城", selectedKey, listener);
        nav.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Elevation lifts the bar above sibling views so it draws a shadow edge.
        nav.setElevation(dp(8));
        return nav;
    }

    /**
     * Builds one tab column: icon slot, label, and a 14x3dp indicator bar. The indicator is always
     * laid out and only its color changes to transparent when idle, so selected and idle tabs keep
     * the same height and the row does not jump.
     */
    private void addBottomTab(
            LinearLayout row,
            String key,
            String iconType,
            String label,
            String selectedKey,
            OnBottomTabListener listener
    ) {
        // A null selectedKey simply leaves every tab idle, because key.equals(null) is false. key
        // itself must not be null.
        boolean selected = key.equals(selectedKey);
        int color = selected ? AppTheme.BRAND : AppTheme.MUTED;
        LinearLayout col = ui.vertical();
        col.setGravity(Gravity.CENTER);
        col.setPadding(dp(2), dp(4), dp(2), dp(4));
        FrameLayout iconSlot = MallIcons.bottomIconSlot(context, iconType);
        applyBottomTabIconState(iconSlot, iconType, selected);
        col.addView(iconSlot, new LinearLayout.LayoutParams(dp(34), dp(34)));
        TextView txt = ui.text(label, color, 10, selected);
        txt.setGravity(Gravity.CENTER);
        if (selected) {
            txt.setTypeface(Typeface.DEFAULT_BOLD);
        }
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = dp(2);
        col.addView(txt, tlp);
        View line = new View(context);
        GradientDrawable indicator = new GradientDrawable();
        indicator.setCornerRadius(dp(2));
        indicator.setColor(selected ? AppTheme.BRAND : Color.TRANSPARENT);
        line.setBackground(indicator);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dp(14), dp(3));
        llp.topMargin = dp(2);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        col.addView(line, llp);
        // The bounce runs on every tap, including a tap on the tab that is already selected. The
        // listener is called right away, not after the animation ends.
        col.setOnClickListener(v -> {
            bounceTab(col);
            if (listener != null) {
                listener.onTab(key);
            }
        });
        row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Shrinks to 88% over 70ms, then the end action restores full size over 140ms, so one bounce
     * takes about 210ms. It does not reset the scale first, so rapid taps start from whatever
     * scale the view has.
     */
    private void bounceTab(View view) {
        view.animate()
                .scaleX(0.88f)
                .scaleY(0.88f)
                .setDuration(70)
                .withEndAction(() -> view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(140)
                        .start())
                .start();
    }

    /**
     * The hint argument is written into the field as its actual text, while the grey placeholder
     * is always the fixed search prompt. A null or empty hint leaves the field blank so the
     * placeholder shows. The back button is added only when this instance was built with onBack.
     */
    LinearLayout buildSearchBar(
            String hint,
            View.OnClickListener onSearch,
            View.OnClickListener onCamera
    ) {
        LinearLayout bar = ui.horizontal();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int pi = pageInsetPx();
        bar.setPadding(pi, dp(6), pi, dp(6));
        bar.setBackgroundColor(MallDetailUi.PINK_BG);
        bar.setTag("mall_search_bar");
        if (onBack != null) {
            FrameLayout back = AppNavigation.back(context, ui, onBack);
            back.setTag("mall_back_button");
            bar.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
        LinearLayout field = ui.horizontal();
        field.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable fieldBg = new GradientDrawable();
        fieldBg.setColor(Color.WHITE);
        fieldBg.setCornerRadius(dp(20));
        fieldBg.setStroke(dp(1.5f), AppTheme.ORANGE);
        field.setBackground(fieldBg);
        field.setPadding(dp(10), dp(5), dp(4), dp(5));
        FrameLayout searchIconSlot = MallIcons.iconSlot(context, "search", 16);
        tintIconSlot(searchIconSlot, AppTheme.ORANGE);
        field.addView(searchIconSlot, new LinearLayout.LayoutParams(dp(18), dp(18)));
        EditText input = new EditText(context);
        input.setVerticalScrollBarEnabled(false);
        input.setHint("搜索宝贝");
        input.setTextColor(TAO_TITLE);
        input.setHintTextColor(TAO_HINT);
        input.setTextSize(14);
        input.setSingleLine(true);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(dp(6), 0, 0, 0);
        // Only a non-empty value is written, so an empty string does not replace anything and the
        // placeholder stays visible.
        if (hint != null && !hint.isEmpty()) {
            input.setText(hint);
        }
        field.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView go = ui.text("搜索", Color.WHITE, 13, true);
        go.setGravity(Gravity.CENTER);
        go.setPadding(dp(14), dp(7), dp(14), dp(7));
        GradientDrawable goBg = new GradientDrawable();
        goBg.setColor(AppTheme.ORANGE);
        goBg.setCornerRadius(dp(16));
        go.setBackground(goBg);
        applyPressScale(go);
        // onSearch receives the go button as its view argument, not the query. The text has to be
        // read from the EditText, which the bar exposes through its tag.
        go.setOnClickListener(onSearch);
        field.addView(go);
        bar.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The bar's final tag is the EditText itself, which replaces the string tag set earlier.
        // Code that holds only the bar can reach the input through it, while the input and the
        // button keep their own string tags.
        bar.setTag(input);
        input.setTag("mall_search_input");
        go.setTag("mall_search_submit");
        return bar;
    }

    /**
     * selectedKey is drawn as the current tab. If animFromKey names a different non-empty tab, the
     * bar replays the switch from that tab once it is posted. A click on another tab first
     * animates and only then calls listener.onPick, 220ms later, so the transition plays before
     * the caller reacts.
     */
    LinearLayout buildSectionTabs(String selectedKey, String animFromKey, OnTabPick listener) {
        LinearLayout bar = ui.horizontal();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(AppTheme.CARD);
        bar.setPadding(0, dp(6), 0, dp(4));
        // Labels and indicator lines are kept by index so any click handler can animate both the
        // outgoing and the incoming tab of this bar.
        TextView[] labels = new TextView[SECTION_TABS.length];
        View[] lines = new View[SECTION_TABS.length];
        for (int i = 0; i < SECTION_TABS.length; i++) {
            String key = SECTION_KEYS[i];
            boolean selected = key.equals(selectedKey);
            LinearLayout col = ui.vertical();
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            col.setPadding(dp(2), dp(4), dp(2), dp(6));
            // The initial size, color and weight already match the final state. The posted replay
            // below then animates toward it from the opposite state, so the replayed tabs briefly
            // start from their old look.
            TextView txt = ui.text(
                    SECTION_TABS[i],
                    selected ? AppTheme.ORANGE : TAO_BLACK,
                    selected ? TAB_SIZE_ACTIVE : TAB_SIZE_IDLE,
                    selected
            );
            txt.setGravity(Gravity.CENTER);
            txt.setMaxLines(1);
            txt.setIncludeFontPadding(false);
            txt.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            col.addView(txt);
            labels[i] = txt;
            View line = new View(context);
            // Every tab gets an indicator. Unselected ones are INVISIBLE rather than GONE, so they
            // keep their 3dp height plus margin and labels do not shift when the selection moves.
            GradientDrawable lineBg = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{AppTheme.ORANGE, AppTheme.BRAND}
            );
            lineBg.setCornerRadius(dp(2));
            line.setBackground(lineBg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(20), dp(3));
            lp.topMargin = dp(4);
            line.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            col.addView(line, lp);
            lines[i] = line;
            View[] linesRef = lines;
            int index = i;
            // selectedKey is captured as it was when the bar was built, and the bar never updates
            // it. Every later click therefore animates away from that original tab and compares
            // against it, not against the tab picked most recently.
            col.setOnClickListener(v -> {
                // A tap on the tab that was current at build time does nothing, with no animation
                // and no callback.
                if (key.equals(selectedKey)) {
                    return;
                }
                animateSectionTabSwitch(labels, linesRef, index, selectedKey, key, () -> {
                    if (listener != null) {
                        listener.onPick(key);
                    }
                });
            });
            bar.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, Math.max(2, SECTION_TABS[i].length())));
        }
        View[] linesRef = lines;
        // No replay happens when animFromKey is null, empty or the same as selectedKey. In that
        // case the bar shows its final state without motion.
        if (animFromKey != null && !animFromKey.isEmpty() && !animFromKey.equals(selectedKey)) {
            // Posted so the animators start after the bar is attached. The old and the new tab
            // animate toward their final idle or selected state.
            bar.post(() -> {
                // Only the new tab and the one named by animFromKey animate. The rest were already
                // built in their idle state.
                for (int i = 0; i < SECTION_KEYS.length; i++) {
                    boolean selected = SECTION_KEYS[i].equals(selectedKey);
                    if (selected || SECTION_KEYS[i].equals(animFromKey)) applyTabVisual(labels[i], linesRef[i], selected, true);
                }
            });
        }
        return bar;
    }

    /**
     * Animates the clicked tab to selected and the tab whose key equals previousKey to idle. It
     * then posts onDone on the first label after 220ms, the same length as the tab animations. If
     * previousKey matches no key, only the clicked tab animates, and onDone still fires after the
     * delay.
     */
    private void animateSectionTabSwitch(
            TextView[] labels,
            View[] lines,
            int clickedIndex,
            String previousKey,
            String nextKey,
            Runnable onDone
    ) {
        for (int i = 0; i < labels.length; i++) {
            // Every slot is filled before buildSectionTabs returns, so this only guards against
            // partial arrays from other callers.
            if (labels[i] == null) {
                continue;
            }
            boolean toSelected = i == clickedIndex;
            boolean wasSelected = SECTION_KEYS[i].equals(previousKey);
            if (toSelected || wasSelected) {
                applyTabVisual(labels[i], lines[i], toSelected, true);
            }
        }
        labels[0].postDelayed(onDone, 220);
    }

    /**
     * The animated path always starts from the opposite state: idle 14.5sp black grows to active
     * 16sp orange, or the reverse, whatever the label shows at that moment. Typeface and line
     * visibility switch at once. Only text size, text color and the line's alpha change over
     * 220ms.
     */
    private void applyTabVisual(TextView label, View line, boolean selected, boolean animate) {
        float fromSize = selected ? TAB_SIZE_IDLE : TAB_SIZE_ACTIVE;
        float toSize = selected ? TAB_SIZE_ACTIVE : TAB_SIZE_IDLE;
        int fromColor = selected ? TAO_BLACK : AppTheme.ORANGE;
        int toColor = selected ? AppTheme.ORANGE : TAO_BLACK;
        // The direct path sets the target size, color, weight and line visibility with no
        // animation. The explicit sp unit matches the sizes used at build time.
        if (!animate) {
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, toSize);
            label.setTextColor(toColor);
            label.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            if (line != null) {
                line.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            }
            return;
        }
        ValueAnimator sizeAnim = ValueAnimator.ofFloat(fromSize, toSize);
        sizeAnim.setDuration(220);
        sizeAnim.addUpdateListener(a -> label.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Float) a.getAnimatedValue()));
        // ArgbEvaluator blends each color channel separately, so the label passes through
        // in-between shades instead of flipping color halfway.
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        colorAnim.setDuration(220);
        colorAnim.addUpdateListener(a -> label.setTextColor((Integer) a.getAnimatedValue()));
        sizeAnim.start();
        colorAnim.start();
        label.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        if (line != null) {
            line.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            // An incoming line is made visible at alpha 0 and fades in to 1. For an outgoing line
            // the alpha animation runs from 1 to 0.
            line.setAlpha(selected ? 0f : 1f);
            line.animate().alpha(selected ? 1f : 0f).setDuration(220).start();
        }
    }

    /**
     * With five or fewer labels, one row is added directly. With more, the first five form page0
     * and every remaining label goes onto page1, however many rows that takes, because only two
     * pages exist. The two pages are shown in a MallCategoryPager with two dots under it.
     */
    View buildCategoryGrid(String[] labels, String selectedLabel, OnCategoryPick listener) {
        String[] items = labels == null || labels.length == 0 ? DEFAULT_CATEGORY_LABELS : labels;
        // Example: 6 labels make a carousel whose page1 has a single row, holding the sixth label
        // and four blank pads.
        boolean carousel = items.length > CATEGORY_COLS;
        LinearLayout root = ui.vertical();
        root.setBackgroundColor(AppTheme.CARD);
        MallCategoryPager pager = new MallCategoryPager(context);
        LinearLayout page0 = ui.vertical();
        page0.setGravity(Gravity.TOP);
        page0.setPadding(dp(8), dp(2), dp(8), dp(0));
        LinearLayout row0 = buildCategoryRow(items, 0, CATEGORY_COLS, selectedLabel, listener);
        page0.addView(row0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The two-dot array is filled only in the carousel branch. In the single-row case it is
        // never used.
        View[] dots = new View[2];
        if (carousel) {
            LinearLayout page1 = ui.vertical();
            page1.setPadding(dp(8), dp(2), dp(8), dp(4));
            int start = CATEGORY_COLS;
            while (start < items.length) {
                LinearLayout row = buildCategoryRow(items, start, CATEGORY_COLS, selectedLabel, listener);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Rows after the first on page1 get a 4dp gap above them. The first row sits
                // directly under the page padding.
                if (start > CATEGORY_COLS) {
                    rlp.topMargin = dp(4);
                }
                page1.addView(row, rlp);
                start += CATEGORY_COLS;
            }
            LinearLayout dotsRow = ui.horizontal();
            dotsRow.setGravity(Gravity.CENTER);
            dotsRow.setPadding(0, dp(2), 0, dp(4));
            for (int d = 0; d < 2; d++) {
                View dot = new View(context);
                GradientDrawable dg = new GradientDrawable();
                dg.setShape(GradientDrawable.OVAL);
                // The first dot starts orange to mark page0 as shown, and the second starts grey.
                // The dots are handed to mountPages with the pages.
                dg.setColor(d == 0 ? AppTheme.ORANGE : Color.rgb(220, 220, 220));
                dot.setBackground(dg);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(5), dp(5));
                if (d > 0) {
                    lp.leftMargin = dp(4);
                }
                dotsRow.addView(dot, lp);
                dots[d] = dot;
            }
            root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(dotsRow);
            // Pages are mounted only once the pager has a real width, which mountPages receives.
            // Layout passes that report zero width keep the listener waiting. The first pass with
            // a positive width removes the listener, so the pages are mounted exactly once.
            pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (pager.getWidth() <= 0) {
                        return;
                    }
                    pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    pager.mountPages(page0, page1, pager.getWidth(), dots);
                }
            });
        } else {
            root.addView(page0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    /**
     * Always adds exactly cols children. Positions past the end of the array become empty,
     * 1px-high views with the same weight, so a short last row keeps the same cell width as full
     * rows. Example: start 15 with 19 labels gives four cells and one pad.
     */
    private LinearLayout buildCategoryRow(
            String[] labels,
            int start,
            int cols,
            String selectedLabel,
            OnCategoryPick listener
    ) {
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < cols; i++) {
            int index = start + i;
            if (index >= labels.length) {
                View pad = new View(context);
                row.addView(pad, new LinearLayout.LayoutParams(0, 1, 1));
                continue;
            }
            String label = labels[index];
            // Selection is matched by label text, so two identical labels would both draw as
            // selected. A null label entry would fail at this equals call.
            row.addView(
                    buildCategoryCell(label, label.equals(selectedLabel), listener),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
            );
        }
        return row;
    }

    /**
     * The icon is looked up by label in MallCategoryIcons. The selected cell gets the promo
     * background with a 1dp orange ring and a bold 12sp label. Others get a light grey oval and an
     * 11.5sp regular label.
     */
    private LinearLayout buildCategoryCell(String label, boolean selected, OnCategoryPick listener) {
        LinearLayout cell = ui.vertical();
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(dp(2), dp(2), dp(2), dp(2));
        int res = MallCategoryIcons.iconResForCategory(label);
        FrameLayout iconSlot = MallIcons.iconSlotRes(context, res, 24);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.OVAL);
        iconBg.setColor(selected ? AppTheme.PROMO_BG : Color.rgb(248, 248, 248));
        if (selected) {
            iconBg.setStroke(dp(1), AppTheme.ORANGE);
        }
        iconSlot.setBackground(iconBg);
        iconSlot.setPadding(dp(8), dp(8), dp(8), dp(8));
        cell.addView(iconSlot, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView txt = ui.text(label, TAO_BLACK, selected ? 12 : 11.5f, selected);
        txt.setGravity(Gravity.CENTER);
        txt.setMaxLines(1);
        if (selected) {
            txt.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            txt.setTypeface(Typeface.DEFAULT);
        }
        cell.addView(txt, topMargin(5));
        // The listener receives the label text, not an index. Callers identify categories by their
        // label strings.
        cell.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPick(label);
            }
        });
        applyPressScale(cell);
        return cell;
    }

    interface OnCategoryPick {
        void onPick(String label);
    }

    /**
     * Maps the section key to a heading and a subtitle line. TAB_ZERO, null and any unknown key
     * all get the default heading with an empty subtitle, and in that case no subtitle view is
     * added at all.
     */
    LinearLayout buildRecommendHeader(String categoryKey) {
        String title;
        String sub;
        if (TAB_CASH.equals(categoryKey)) {
            title = "精选好物";
            sub = "现金购买 · 店铺直发与售后服务";
        } else if (TAB_POINTS.equals(categoryKey)) {
            title = "积分兑好礼";
            sub = "使用积分兑换，附加金额见商品";
        } else if (TAB_CONTRIBUTION.equals(categoryKey)) {
            title = "贡献值专区";
            sub = "使用贡献值或现金兑换权益";
        } else if (TAB_SPECIAL.equals(categoryKey)) {
            title = "会员精选";
            sub = "现金购买 · 支持按规则抵扣优惠券";
        } else if (TAB_GROUP.equals(categoryKey)) {
            title = "拼团好物";
            sub = "先选好物，再查看成团人数与活动规则";
        } else {
            title = "猜你喜欢";
            sub = "";
        }
        LinearLayout wrap = ui.vertical();
        wrap.setPadding(dp(10), dp(10), dp(10), dp(4));
        wrap.setBackgroundColor(ui.bg);
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER);
        // Accent line, heading, accent line, centered as one group. The heading's 8dp side padding
        // separates it from the lines.
        row.addView(accentLine());
        TextView heading = ui.text(title, TAO_TITLE, 15, true);
        heading.setPadding(dp(8), 0, dp(8), 0);
        heading.setGravity(Gravity.CENTER);
        row.addView(heading);
        row.addView(accentLine());
        wrap.addView(row);
        if (!sub.isEmpty()) {
            TextView h = ui.text(sub, TAO_SUB, 11, false);
            h.setGravity(Gravity.CENTER);
            h.setPadding(0, dp(4), 0, 0);
            wrap.addView(h);
        }
        return wrap;
    }

    /**
     * Splits products into two columns by a running height estimate rather than by measuring
     * views. Each card goes to the column with the lower estimate, with ties going left, and null
     * array entries are skipped. Example: short-named plain products estimate 224dp each. The
     * first goes left, the second goes right because 224 > 0, and the third goes left again
     * because 224 <= 230 once the gap is counted.
     */
    LinearLayout buildProductGrid(
            JSONArray products,
            AppData data,
            ProductCardFactory factory,
            View.OnClickListener listener
    ) {
        LinearLayout root = ui.vertical();
        root.setPadding(dp(6), dp(6), dp(6), dp(6));
        root.setBackgroundColor(ui.bg);
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.TOP);
        LinearLayout left = ui.vertical();
        LinearLayout right = ui.vertical();
        int leftH = 0;
        int rightH = 0;
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product == null) {
                continue;
            }
            // The estimate uses GRID_IMAGE_HEIGHT, the same height buildGridCard passes to
            // bindCard, so the estimated and the real cover heights agree.
            int cardH = estimateCardHeightDp(product, GRID_IMAGE_HEIGHT, data);
            LinearLayout target;
            if (leftH <= rightH) {
                target = left;
                // A gap is counted only between cards, matching the top margin that only non-first
                // cards receive below.
                if (left.getChildCount() > 0) {
                    leftH += CARD_GAP;
                }
                leftH += cardH;
            } else {
                target = right;
                if (right.getChildCount() > 0) {
                    rightH += CARD_GAP;
                }
                rightH += cardH;
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (target.getChildCount() > 0) {
                lp.topMargin = dp(CARD_GAP);
            }
            // With a null factory the card is added as an empty shell with press feedback only.
            target.addView(buildGridCard(product, data, factory, listener), lp);
        }
        row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // The right column's left margin is the only horizontal space between the two columns. The
        // outer 6dp padding frames both.
        rlp.leftMargin = dp(CARD_GAP);
        row.addView(right, rlp);
        root.addView(row);
        return root;
    }

    /**
     * Adds up a rough height in dp: the image, 16 for the body's top and bottom padding, 40 for a
     * name longer than 12 characters (two lines) or 22 otherwise, 28 for the price row, and 18
     * each for a reward label and a promo sub-tag. Example: 158 + 16 + 40 + 28 + 18 = 260 for a
     * long name with a reward label. The sales line, chips from tags and the special-offer summary
     * are not counted.
     */
    private int estimateCardHeightDp(JSONObject p, int imageHeightDp, AppData data) {
        int h = 0;
        h += imageHeightDp;
        h += 8 + 8;
        int nameLen = p.optString("name", "").length();
        h += nameLen > 12 ? 40 : 22;
        h += 28;
        if (!data.productRewardEquityLabel(p).isEmpty()) {
            h += 18;
        }
        if (!promoSubTag(p).isEmpty()) {
            h += 18;
        }
        return h;
    }

    /**
     * The card's tag is the product JSON, so code that holds the card view can find which product
     * it shows. The wrapping lambda lets a null listener be passed without bindCard having to
     * check it.
     */
    private View buildGridCard(
            JSONObject product,
            AppData data,
            ProductCardFactory factory,
            View.OnClickListener listener
    ) {
        LinearLayout card = buildProductCardShell();
        card.setTag(product);
        if (factory != null) {
            factory.bindCard(
                    card,
                    product,
                    GRID_IMAGE_HEIGHT,
                    v -> {
                        if (listener != null) listener.onClick(v);
                    }
            );
        }
        applyPressScale(card);
        return card;
    }

    /**
     * The caller supplies this to build covers and to fill shells. Within this class only bindCard
     * is called, from buildGridCard.
     */
    interface ProductCardFactory {
        View buildCover(JSONObject product, int imageHeightDp);

        void bindCard(
                View card,
                JSONObject product,
                int imageHeightDp,
                View.OnClickListener onClick
        );
    }

    /**
     * Builds an empty rounded card. Clipping to the outline cuts child views, such as a cover
     * image, to the card background's rounded shape.
     */
    LinearLayout buildProductCardShell() {
        LinearLayout card = ui.vertical();
        ui.applyCard(card, 14);
        card.setElevation(dp(1));
        card.setClipToOutline(true);
        return card;
    }

    /**
     * Removes all children first so the same shell can be filled again. It then stacks a
     * fixed-height cover box with section overlays, the title, the price, an optional
     * special-offer summary, the reward line, a chips row and the sales line. categoryKey changes
     * both the price label AppData returns and which badges and chips appear.
     */
    void fillProductCard(
            LinearLayout card,
            JSONObject product,
            AppData data,
            View cover,
            int imageHeightDp,
            String categoryKey
    ) {
        card.removeAllViews();
        FrameLayout coverBox = new FrameLayout(context);
        coverBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(imageHeightDp)));
        // The cover fills the box, whose height is imageHeightDp. Overlays added by
        // decorateProductImageBox come later, so FrameLayout draws them on top of the cover.
        coverBox.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        decorateProductImageBox(coverBox, product, data, categoryKey);
        card.addView(coverBox);
        LinearLayout body = ui.vertical();
        body.setPadding(dp(8), dp(8), dp(8), dp(8));
        // A missing name shows "--". At most two lines are shown, ending in an ellipsis.
        TextView title = ui.text(product.optString("name", "--"), TAO_TITLE, 13, false);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setLineSpacing(dp(2), 1f);
        body.addView(title);
        LinearLayout priceRow = ui.horizontal();
        priceRow.setGravity(Gravity.BOTTOM);
        priceRow.setPadding(0, dp(6), 0, 0);
        String sectionPrice = data.productPriceLabelForSection(product, categoryKey);
        priceRow.addView(buildPriceText(sectionPrice));
        body.addView(priceRow);
        if (SpecialOfferSummary.eligible(product)) {
            body.addView(SpecialOfferSummary.create(ui, product, true), topMargin(8));
        }
        String reward = data.productRewardEquityLabel(product);
        if (!reward.isEmpty()) {
            TextView rw = ui.text(reward, Color.rgb(180, 98, 255), 11, true);
            rw.setPadding(0, dp(4), 0, 0);
            body.addView(rw);
        }
        // The chips row is always built but added only if at least one chip went into it, so an
        // empty row adds no 5dp gap.
        LinearLayout chips = ui.horizontal();
        chips.setPadding(0, dp(5), 0, 0);
        String chip = promoSubTag(product);
        if (!chip.isEmpty()) {
            chips.addView(promoChip(chip));
        }
        String tags = product.optString("tags", "");
        // When both hot-sale and new tags are present, the hot-sale label wins. The text shown
        // differs from the raw tag text.
        if (tags.contains("热销") || tags.contains("新品")) {
            TextView tag = ui.text(
                    tags.contains("热销") ? "热卖中" : "新品",
                    TAO_SUB,
                    10,
                    false
            );
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.leftMargin = dp(4);
            chips.addView(tag, tlp);
        }
        // A special or group chip takes plain params when it is the first child and a 4dp left
        // margin otherwise. The promo sub-tag chip and the tag label are always added before these
        // two.
        if (TAB_SPECIAL.equals(categoryKey) && data.isSpecialProduct(product)) {
            chips.addView(specialPromoChip(product), chips.getChildCount() == 0
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : leftMarginLp(4));
        }
        if (TAB_GROUP.equals(categoryKey) && data.isGroupProduct(product)) {
            chips.addView(groupPromoChip(product), chips.getChildCount() == 0
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : leftMarginLp(4));
        }
        if (chips.getChildCount() > 0) {
            body.addView(chips);
        }
        // Missing sales and buyer counts default to 0 through optLong, so the line always appears
        // and shows zero for products without them.
        body.addView(
                ui.text("已售 " + product.optLong("salesCount", 0) + " · "
                        + product.optLong("buyerCount", 0) + " 人购买", TAO_SUB, 10, false),
                topMargin(5)
        );
        card.addView(body);
    }

    /**
     * The parameter only shadows the name as a variable. dp(dp) still calls the conversion method
     * with that value.
     */
    private LinearLayout.LayoutParams leftMarginLp(int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(dp);
        return lp;
    }

    /**
     * Applies exactly one overlay set. Member products in the SPECIAL section get a ribbon, group
     * products in the GROUP section get a group-size badge, and everything else gets the generic
     * promo badge from promoTag. The first two return early, and promoTag repeats the same two
     * checks to return empty, so those products never carry both.
     */
    private void decorateProductImageBox(
            FrameLayout box,
            JSONObject product,
            AppData data,
            String categoryKey
    ) {
        if (TAB_SPECIAL.equals(categoryKey) && data.isSpecialProduct(product)) {
            TextView ribbon = ui.text("会员专享", Color.WHITE, 11, true);
            ribbon.setGravity(Gravity.CENTER);
            ribbon.setPadding(dp(10), dp(5), dp(10), dp(5));
            GradientDrawable rbg = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Color.rgb(255, 45, 35), AppTheme.BRAND_DEEP}
            );
            // The radii are pairs in the order top-left, top-right, bottom-right, bottom-left.
            // Only the right corners are rounded, so the ribbon sits flush against the box's left
            // edge.
            rbg.setCornerRadii(new float[]{0, 0, dp(8), dp(8), dp(8), dp(8), 0, 0});
            ribbon.setBackground(rbg);
            ribbon.setElevation(dp(4));
            FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.gravity = Gravity.TOP | Gravity.START;
            box.addView(ribbon, rlp);
            startBoundedEnter(ribbon, 0);
            PromoSheen.attach(ribbon, 2);
            // The coupon badge appears only when rewardCoupon reads as a number above zero. The
            // amount text itself comes from SpecialOfferSummary.amount, applied to the raw string
            // value.
            if (product.optDouble("rewardCoupon", 0) > 0) {
                TextView coupon = ui.text(
                        "赠¥" + SpecialOfferSummary.amount(product.optString("rewardCoupon", "0")) + "券",
                        Color.WHITE,
                        9,
                        true
                );
                coupon.setPadding(dp(6), dp(3), dp(6), dp(3));
                GradientDrawable cbg = new GradientDrawable();
                cbg.setCornerRadius(dp(10));
                cbg.setColor(Color.argb(220, 255, 102, 0));
                coupon.setBackground(cbg);
                FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                clp.gravity = Gravity.BOTTOM | Gravity.START;
                clp.leftMargin = dp(6);
                clp.bottomMargin = dp(6);
                box.addView(coupon, clp);
            }
            if (product.optString("tags", "").contains("秒杀")) {
                addCornerFlashBadge(box, "秒杀", Gravity.TOP | Gravity.END);
            }
            return;
        }
        if (TAB_GROUP.equals(categoryKey) && data.isGroupProduct(product)) {
            TextView badge = ui.text(groupSizeLabel(product), Color.WHITE, 11, true);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(dp(10), dp(5), dp(10), dp(5));
            GradientDrawable bbg = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{AppTheme.ORANGE, AppTheme.BRAND}
            );
            bbg.setCornerRadius(dp(4));
            badge.setBackground(bbg);
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            blp.gravity = Gravity.TOP | Gravity.START;
            blp.leftMargin = dp(6);
            blp.topMargin = dp(6);
            box.addView(badge, blp);
            startBoundedEnter(badge, 0);
            PromoSheen.attach(badge, 1);
            // The bottom-right badge text depends on whether the growth campaign policy from
            // AppData is enabled. The policy is looked up once per card here.
            addCornerFlashBadge(
                    box,
                    GrowthCampaignUi.enabled(GrowthCampaignUi.policy(data, true))
                            ? "全员返券" : "拼团好物",
                    Gravity.BOTTOM | Gravity.END
            );
            return;
        }
        // An empty tag from promoTag means the generic branch adds no badge at all.
        String badgeText = promoTag(product, data, categoryKey);
        if (badgeText.isEmpty()) {
            return;
        }
        TextView badge = ui.text(badgeText, Color.WHITE, 9, true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(5), dp(2), dp(5), dp(2));
        // Flash-sale badges use the brand-to-deep-brand gradient. Every other generic badge uses
        // orange-to-brand.
        GradientDrawable badgeBg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                badgeText.contains("秒杀")
                        ? new int[]{AppTheme.BRAND, AppTheme.BRAND_DEEP}
                        : new int[]{AppTheme.ORANGE, AppTheme.BRAND}
        );
        badgeBg.setCornerRadius(dp(3));
        badge.setBackground(badgeBg);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.gravity = Gravity.TOP | Gravity.START;
        blp.leftMargin = dp(6);
        blp.topMargin = dp(6);
        box.addView(badge, blp);
    }

    /**
     * The background is the brand color at alpha 230 of 255, about 90% opaque. Equal 6dp margins
     * keep it off whichever corner the gravity picks. Its entrance starts 60ms after an entrance
     * started with delay 0 in the same pass.
     */
    private void addCornerFlashBadge(FrameLayout box, String label, int gravity) {
        TextView badge = ui.text(label, Color.WHITE, 9, true);
        badge.setPadding(dp(6), dp(3), dp(6), dp(3));
        GradientDrawable bbg = new GradientDrawable();
        bbg.setCornerRadius(dp(10));
        bbg.setColor(Color.argb(230,
                Color.red(AppTheme.BRAND),
                Color.green(AppTheme.BRAND),
                Color.blue(AppTheme.BRAND)));
        badge.setBackground(bbg);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = gravity;
        lp.setMargins(dp(6), dp(6), dp(6), dp(6));
        box.addView(badge, lp);
        startBoundedEnter(badge, 60);
        PromoSheen.attach(badge, 3);
    }

    /**
     * When couponUseAmount reads above zero, the chip shows the coupon amount exactly as the raw
     * JSON string. Otherwise it shows a generic member label.
     */
    private TextView specialPromoChip(JSONObject product) {
        String text = product.optDouble("couponUseAmount", 0) > 0
                ? "优惠券可用 ¥" + product.optString("couponUseAmount")
                : "会员好物";
        TextView chip = ui.text(text, AppTheme.BRAND, 9, true);
        chip.setPadding(dp(5), dp(2), dp(5), dp(2));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(3));
        bg.setColor(Color.rgb(255, 241, 238));
        bg.setStroke(dp(1), Color.argb(100, 225, 37, 27));
        chip.setBackground(bg);
        return chip;
    }

    private TextView groupPromoChip(JSONObject product) {
        String size = groupSizeLabel(product);
        TextView chip = ui.text(size + " · 成团立减", AppTheme.ORANGE, 9, true);
        chip.setPadding(dp(5), dp(2), dp(5), dp(2));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(3));
        bg.setColor(Color.rgb(255, 246, 236));
        bg.setStroke(dp(1), Color.argb(100, 255, 102, 0));
        chip.setBackground(bg);
        return chip;
    }

    /**
     * Reads groupSizes, falling back to group_sizes, and uses only the first comma-separated
     * entry. Example: "3,5" gives the three-person label. A missing value, the literal "null" in
     * any case, and a leading comma such as ",5" all give the plain group fallback.
     */
    private String groupSizeLabel(JSONObject product) {
        String sizes = product.optString("groupSizes", product.optString("group_sizes", ""));
        if (sizes == null || sizes.isEmpty() || "null".equalsIgnoreCase(sizes)) {
            return "拼团";
        }
        String first = sizes.split(",")[0].trim();
        if (first.isEmpty()) {
            return "拼团";
        }
        return first + "人团";
    }

    /**
     * A label that starts with "¥" and has no " + " is split into an 11sp currency sign and a 17sp
     * amount. Anything else, such as a label joining two payment parts with " + ", becomes one
     * weighted 14sp text that may wrap. Example: "¥39.90" becomes "¥" followed by "39.90".
     */
    private LinearLayout buildPriceText(String text) {
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.BOTTOM);
        if (text.startsWith("¥") && !text.contains(" + ")) {
            row.addView(ui.text("¥", TAO_PRICE, 11, true));
            TextView price = ui.text(text.substring(1), TAO_PRICE, 17, true);
            price.setPadding(0, 0, 0, dp(1));
            row.addView(price);
        } else {
            TextView price = ui.text(text, TAO_PRICE, 14, true);
            price.setLineSpacing(dp(2), 1f);
            row.addView(price, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }

    private TextView promoChip(String text) {
        TextView chip = ui.text(text, AppTheme.BRAND, 9, false);
        chip.setPadding(dp(4), dp(1), dp(4), dp(1));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(2));
        bg.setColor(AppTheme.PROMO_BG);
        bg.setStroke(dp(1), Color.argb(60, 225, 37, 27));
        chip.setBackground(bg);
        return chip;
    }

    /**
     * Returns empty for products that decorateProductImageBox already marks in their own section,
     * a ribbon for SPECIAL or a group badge for GROUP, so the generic badge does not duplicate
     * them.
     */
    private String promoTag(JSONObject product, AppData data, String categoryKey) {
        if (TAB_SPECIAL.equals(categoryKey) && data.isSpecialProduct(product)) {
            return "";
        }
        if (TAB_GROUP.equals(categoryKey) && data.isGroupProduct(product)) {
            return "";
        }
        return promoTag(product, data);
    }

    /**
     * Checks the AppData tag in a fixed order: group, flash sale or limited time, new or hot, then
     * member status or a product with both a cash and a points price. Last comes the first
     * comma-separated tag as given. Because the single group character alone matches, any tag
     * containing it reports as group. Example: a tag holding both new and flash-sale yields the
     * flash-sale label, since that check comes first.
     */
    private String promoTag(JSONObject product, AppData data) {
        String tag = data.productTag(product);
        if (tag.contains("拼团") || tag.contains("团")) {
            return "拼团";
        }
        if (tag.contains("秒杀") || tag.contains("限时")) {
            return "秒杀";
        }
        if (tag.contains("新品") || tag.contains("热销")) {
            return "热销";
        }
        if (data.isSpecialProduct(product)) {
            return "会员";
        }
        if (product.optDouble("cashPrice", 0) > 0 && product.optLong("pointsPrice", 0) > 0) {
            return "会员";
        }
        return tag.isEmpty() ? "" : tag.split(",")[0].trim();
    }

    /**
     * Picks the first match in order: coupon (a coupon tag, or rewardCoupon above zero), then a
     * full-reduction tag, then rebateEnabled. Returns empty when none apply. estimateCardHeightDp
     * calls the same method, so its extra 18dp line matches whether fillProductCard shows this
     * chip.
     */
    private String promoSubTag(JSONObject product) {
        String tags = product.optString("tags", "");
        if (tags.contains("券") || product.optDouble("rewardCoupon", 0) > 0) {
            return "券后价";
        }
        if (tags.contains("满减")) {
            return "满减";
        }
        if (product.optBoolean("rebateEnabled", false)) {
            return "返现";
        }
        return "";
    }

    /**
     * Both activity objects must be non-null, because length() is called on them. An empty object
     * shows the waiting label in place of the action label. Both cards are always shown and always
     * clickable.
     */
    LinearLayout buildSpecialBanner(
            JSONObject seckill,
            JSONObject redPacket,
            AppData data,
            View.OnClickListener onSeckill,
            View.OnClickListener onRedPacket
    ) {
        LinearLayout row = ui.horizontal();
        row.setPadding(dp(8), dp(4), dp(8), dp(4));
        row.setBackgroundColor(AppTheme.CARD);
        row.addView(
                specialCard(
                        "限时秒杀",
                        data.activityTitle(seckill, "手慢无"),
                        seckill.length() > 0 ? "马上抢" : "待开放",
                        onSeckill
                ),
                weight(4)
        );
        row.addView(
                specialCard(
                        "红包雨",
                        data.activityTitle(redPacket, "积分翻倍"),
                        redPacket.length() > 0 ? "拆红包" : "待开放",
                        onRedPacket
                ),
                weight(4)
        );
        return row;
    }

    /**
     * Stacks a tag pill, a single-line title and an action pill on the promo gradient. The whole
     * card is the click target, and the action text is not a separate button.
     */
    private LinearLayout specialCard(
            String tag,
            String title,
            String action,
            View.OnClickListener listener
    ) {
        LinearLayout card = ui.vertical();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(10), dp(10), dp(10), dp(10));
        card.setBackground(promoCardBg());
        TextView tagText = ui.text(tag, Color.WHITE, 10, true);
        tagText.setGravity(Gravity.CENTER);
        tagText.setPadding(dp(8), dp(2), dp(8), dp(2));
        GradientDrawable tbg = new GradientDrawable();
        tbg.setCornerRadius(dp(6));
        tbg.setColor(Color.argb(72, 255, 255, 255));
        tagText.setBackground(tbg);
        card.addView(tagText);
        TextView titleText = ui.textSingleLine(title, Color.WHITE, 12, true);
        titleText.setGravity(Gravity.CENTER);
        card.addView(titleText, topMargin(6));
        TextView btn = ui.navigationText(action, Color.WHITE, 11, true);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(10), dp(4), dp(10), dp(4));
        GradientDrawable bbg = new GradientDrawable();
        bbg.setCornerRadius(dp(10));
        bbg.setColor(Color.argb(56, 255, 255, 255));
        btn.setBackground(bbg);
        card.addView(btn, topMargin(6));
        card.setOnClickListener(listener);
        applyPressScale(card);
        return card;
    }

    /**
     * Builds a hero card, then up to 12 open groups in a sideways strip, or an empty state when
     * none are open. The stats pills and the start button join the hero only when the growth
     * policy is enabled. The button is still built and wrapped in the other case, but it is not
     * added.
     */
    LinearLayout buildGroupPanel(
            JSONArray groups,
            AppData data,
            GroupCoverBuilder coverBuilder,
            View.OnClickListener onStart,
            GroupJoinListener onJoin
    ) {
        LinearLayout root = ui.vertical();
        root.setPadding(dp(8), dp(4), dp(8), dp(8));
        root.setBackgroundColor(ui.bg);

        LinearLayout hero = ui.vertical();
        hero.setPadding(dp(12), dp(12), dp(12), dp(12));
        hero.setBackground(promoCardBg());
        TextView heroTitle = ui.text("拼团专区", Color.WHITE, 16, true);
        hero.addView(heroTitle);
        startBoundedEnter(heroTitle, 0);
        // The policy is read once and reused for the subtitle, the stats and the decision to show
        // the start button.
        JSONObject growthPolicy = GrowthCampaignUi.policy(data, true);
        boolean growth = GrowthCampaignUi.enabled(growthPolicy);
        TextView heroSubTitle = ui.text(growth
                        ? GrowthCampaignUi.groupSummary(growthPolicy)
                        : "查看已开的拼团，历史团按原规则执行",
                Color.argb(220, 255, 255, 255), 11, false
        );
        hero.addView(heroSubTitle, topMargin(6));

        LinearLayout stats = ui.horizontal();
        if (growth) {
            // requiredSize is shown as the raw policy string. A missing value becomes an empty
            // string in front of the suffix.
            stats.addView(
                    statPill(growthPolicy.optString("requiredSize") + " 人成团", "人人有礼"),
                    weight(4)
            );
            stats.addView(statPill("各自实付", "按规则返券"), weight(4));
            stats.addView(statPill("会员商城", "专券使用"), weight(4));
            hero.addView(stats, topMargin(10));
        }

        TextView start = ui.text("选好物，发起新团", Color.WHITE, 13, true);
        start.setGravity(Gravity.CENTER);
        start.setIncludeFontPadding(false);
        start.setMinHeight(dp(40));
        start.setPadding(dp(10), dp(8), dp(10), dp(8));
        GradientDrawable sbg = new GradientDrawable();
        sbg.setCornerRadius(dp(20));
        sbg.setColor(Color.argb(48, 255, 255, 255));
        sbg.setStroke(dp(1), Color.argb(160, 255, 255, 255));
        start.setBackground(sbg);
        start.setOnClickListener(onStart);
        applyPressScale(start);
        PromoSheen.attach(start, 0);
        startBoundedEnter(start, 60);
        FrameLayout startWrap = PromoBreath.wrap(start, dp(10), dp(3));
        if (growth) {
            // A negative height passed to matchTop means wrap content.
            hero.addView(startWrap, matchTop(-2, 10));
        }
        root.addView(hero);

        // Keeps only groups whose status is exactly "OPEN". Null entries and any other status are
        // dropped before the 12-card cap is applied.
        JSONArray open = new JSONArray();
        for (int j = 0; j < groups.length(); j++) {
            JSONObject group = groups.optJSONObject(j);
            if (group != null && "OPEN".equals(group.optString("status", ""))) {
                open.put(group);
            }
        }
        if (open.length() == 0) {
            root.addView(
                    emptyState("暂无开放拼团", "可发起拼团或稍后再来"),
                    topMargin(8)
            );
            return root;
        }
        TextView heading = ui.text("正在拼 · 点击参团", TAO_TITLE, 13, true);
        heading.setPadding(dp(4), dp(10), dp(4), dp(4));
        root.addView(heading);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setFillViewport(false);
        LinearLayout strip = ui.horizontal();
        strip.setPadding(dp(2), 0, dp(2), dp(4));
        // At most 12 cards are shown, each 248dp wide with a 10dp gap, inside a horizontal scroll
        // with no scrollbar.
        int max = Math.min(open.length(), 12);
        for (int k = 0; k < max; k++) {
            JSONObject group = open.optJSONObject(k);
            // open never contains nulls because of the filter above, so this check is only a
            // guard.
            if (group == null) {
                continue;
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(248), ViewGroup.LayoutParams.WRAP_CONTENT);
            if (k > 0) {
                lp.leftMargin = dp(10);
            }
            strip.addView(buildOpenGroupCard(group, data, coverBuilder, onJoin), lp);
        }
        scroll.addView(strip);
        root.addView(scroll);
        return root;
    }

    /**
     * required is clamped to at least 1, with a default of 3, and current to at least 0, so the
     * missing-count badge and the progress ratio never divide by zero or go negative. Example:
     * required 3 and current 1 give a two-missing badge and a bar one third full. Current 4 caps
     * the bar at full and shows the about-to-form label.
     */
    private LinearLayout buildOpenGroupCard(
            JSONObject group,
            AppData data,
            GroupCoverBuilder coverBuilder,
            GroupJoinListener onJoin
    ) {
        String groupNo = group.optString("groupNo", "--");
        // product may be null or empty. The cover then falls back to a text tile on the promo
        // background, and the title to a default group-product name.
        JSONObject product = data.product(group.optLong("productId", 0));
        int required = Math.max(1, group.optInt("requiredSize", 3));
        int current = Math.max(0, group.optInt("currentSize", 0));
        int diff = Math.max(0, required - current);
        LinearLayout card = ui.vertical();
        ui.applyCard(card, 18);
        card.setElevation(dp(2));
        card.setPadding(dp(8), dp(8), dp(8), dp(10));
        FrameLayout coverBox = new FrameLayout(context);
        coverBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(108)));
        if (coverBuilder != null && product != null && product.length() > 0) {
            coverBox.addView(coverBuilder.cover(product, 108), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            TextView cover = ui.text("团", AppTheme.BRAND, 24, true);
            cover.setBackgroundColor(AppTheme.PROMO_BG);
            coverBox.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        TextView badge = ui.text(diff <= 0 ? "即将成团" : "差" + diff + "人", Color.WHITE, 10, true);
        badge.setPadding(dp(8), dp(4), dp(8), dp(4));
        GradientDrawable bbg = new GradientDrawable();
        bbg.setCornerRadius(dp(12));
        bbg.setColor(Color.argb(220, 255, 80, 0));
        badge.setBackground(bbg);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.gravity = Gravity.TOP | Gravity.END;
        blp.topMargin = dp(6);
        blp.rightMargin = dp(6);
        coverBox.addView(badge, blp);
        startBoundedEnter(badge, 0);
        PromoSheen.attach(badge, 3);
        card.addView(coverBox);
        String name = product != null ? product.optString("name", "拼团商品") : "拼团商品";
        TextView title = ui.text(name, TAO_TITLE, 13, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, dp(8), 0, 0);
        card.addView(title);
        // groupPrice is in cents, so 1990 shows as 19.90. Zero or a missing value falls back to
        // AppData's GROUP-section price label for the product.
        long groupPrice = group.optLong("groupPrice", 0);
        String priceText = groupPrice > 0
                ? "拼团价 ¥" + formatGroupPrice(groupPrice)
                : data.productPriceLabelForSection(product, TAB_GROUP);
        TextView price = ui.text(priceText, TAO_PRICE, 15, true);
        price.setPadding(0, dp(4), 0, 0);
        card.addView(price);
        TextView prog = ui.text(current + "/" + required + " 人 · 团号 " + groupNo, TAO_SUB, 10, false);
        prog.setPadding(0, dp(4), 0, dp(6));
        card.addView(prog);
        FrameLayout bar = new FrameLayout(context);
        bar.setBackgroundColor(Color.rgb(245, 245, 245));
        bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(8)));
        View fill = new View(context);
        fill.setBackgroundColor(AppTheme.ORANGE);
        // ratio is computed now, but the fill width depends on the bar's measured width. That
        // width is set in a post after layout, and the fill starts at width 0 until then.
        float ratio = Math.min(1f, current / (float) required);
        bar.addView(fill, new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        bar.post(() -> {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) fill.getLayoutParams();
            flp.width = (int) (bar.getWidth() * ratio);
            fill.setLayoutParams(flp);
        });
        attachProgressPulse(fill);
        card.addView(bar);
        TextView join = ui.text("立即参团", Color.WHITE, 12, true);
        join.setGravity(Gravity.CENTER);
        join.setIncludeFontPadding(false);
        join.setSingleLine(true);
        join.setEllipsize(TextUtils.TruncateAt.END);
        join.setMinHeight(dp(40));
        join.setPadding(dp(8), dp(8), dp(8), dp(8));
        GradientDrawable jbg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{AppTheme.ORANGE, AppTheme.BRAND}
        );
        jbg.setCornerRadius(dp(18));
        join.setBackground(jbg);
        applyPressScale(join);
        PromoSheen.attach(join, 1);
        startBoundedEnter(join, 90);
        // The listener receives the group number, which is "--" when the JSON has none.
        join.setOnClickListener(v -> {
            if (onJoin != null) {
                onJoin.onJoin(groupNo);
            }
        });
        FrameLayout joinWrap = PromoBreath.wrap(join, dp(8), dp(4));
        LinearLayout.LayoutParams jlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        jlp.topMargin = dp(8);
        card.addView(joinWrap, jlp);
        applyPressScale(card);
        return card;
    }

    /**
     * Resets scale and alpha first, so with reduced motion the view stays fully visible at normal
     * size. Otherwise it starts at 97% scale and 72% alpha and eases back over a MotionKit-scaled
     * 280ms after the given delay.
     */
    private void startBoundedEnter(View view, long delay) {
        if (view == null) {
            return;
        }
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setAlpha(1f);
        if (MotionKit.reduced(view.getContext())) {
            return;
        }
        view.setScaleX(0.97f);
        view.setScaleY(0.97f);
        view.setAlpha(0.72f);
        view.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setStartDelay(delay)
                .setDuration(MotionKit.scaled(view.getContext(), 280))
                .setInterpolator(MotionKit.EASE_OUT)
                .start();
    }

    /**
     * Runs a single dip to 78% alpha that starts after 180ms and takes 260ms, then a return to
     * full alpha over 420ms. It does not loop. With reduced motion the fill simply stays opaque.
     */
    private void attachProgressPulse(View fill) {
        if (fill == null) {
            return;
        }
        fill.setAlpha(1f);
        if (MotionKit.reduced(fill.getContext())) {
            return;
        }
        fill.animate()
                .alpha(0.78f)
                .setStartDelay(180)
                .setDuration(260)
                .setInterpolator(MotionKit.EASE_OUT)
                .withEndAction(() -> fill.animate()
                        .alpha(1f)
                        .setDuration(420)
                        .setInterpolator(MotionKit.EASE_OUT)
                        .start())
                .start();
    }

    /**
     * Divides cents by 100 and formats two decimals under the China locale, which uses a dot
     * separator. Example: 1005 gives "10.05".
     */
    private String formatGroupPrice(long cents) {
        return String.format(java.util.Locale.CHINA, "%.2f", cents / 100.0);
    }

    interface GroupCoverBuilder {
        View cover(JSONObject product, int imageHeightDp);
    }

    interface GroupJoinListener {
        void onJoin(String groupNo);
    }

    /**
     * Adds the three message filter tabs 18dp below the shared gradient section header.
     */
    LinearLayout buildMessageHeader(
            String activeTab,
            MessageTabListener listener
    ) {
        LinearLayout root = buildSectionHeader(
                "商城消息",
                "系统通知 · 交易物流，一处掌握"
        );
        root.addView(buildMessageTabs(activeTab, listener), topMargin(18));
        return root;
    }

    /**
     * Top padding is 24dp without a back handler and 4dp with one, since the back row adds its own
     * 44dp height. The eyebrow text is created either way but is added only when there is no back
     * row.
     */
    private LinearLayout buildSectionHeader(String title, String subtitle) {
        LinearLayout root = ui.vertical();
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackground(gradientStrip());
        root.setPadding(
                dp(12),
                dp(onBack == null ? 24 : 4),
                dp(12),
                dp(20)
        );
        TextView eyebrow = ui.text("云杉商城", Color.argb(218, 255, 255, 255), 11, true);
        eyebrow.setLetterSpacing(0.18f);
        eyebrow.setGravity(Gravity.CENTER);
        if (onBack != null) {
            root.addView(backRow("云杉商城"), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            root.addView(eyebrow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView hero = ui.text(title, Color.WHITE, 26, true);
        hero.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        hero.setLetterSpacing(0.06f);
        hero.setGravity(Gravity.CENTER);
        // The accessibility-heading flag exists only from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            hero.setAccessibilityHeading(true);
        }
        root.addView(hero, topMargin(9));
        View underline = new View(context);
        underline.setBackground(ui.solid(Color.argb(205, 255, 255, 255), 2, 0, 0));
        LinearLayout.LayoutParams underlineLp =
                new LinearLayout.LayoutParams(dp(28), dp(3));
        underlineLp.topMargin = dp(12);
        underlineLp.bottomMargin = dp(10);
        underlineLp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(underline, underlineLp);
        TextView sub = ui.text(subtitle, Color.argb(235, 255, 255, 255), 12, false);
        sub.setGravity(Gravity.CENTER);
        root.addView(sub, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    interface MessageTabListener {
        void onTab(String tab);
    }

    /**
     * The tab names are also the values passed to the listener and compared with active. Callers
     * must pass the same strings for the highlight to match.
     */
    private LinearLayout buildMessageTabs(String active, MessageTabListener listener) {
        LinearLayout tabs = ui.horizontal();
        tabs.setGravity(Gravity.CENTER);
        String[] names = {"全部", "通知", "交易物流"};
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            boolean selected = name.equals(active);
            TextView tab = ui.text(name, selected ? Color.WHITE : Color.argb(180, 255, 255, 255), 13, selected);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(12), dp(6), dp(12), dp(6));
            if (selected) {
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(dp(14));
                bg.setColor(Color.argb(72, 255, 255, 255));
                tab.setBackground(bg);
            }
            tab.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onTab(name);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                lp.leftMargin = dp(8);
            }
            tabs.addView(tab, lp);
        }
        return tabs;
    }

    /**
     * Lays out an icon, a weighted title with an optional time, and a one-line ellipsized preview.
     * Unread rows also get an 8dp dot, which carries a tag and a content description so it can be
     * found and read aloud.
     */
    LinearLayout buildMessageRow(
            String iconType,
            String title,
            String preview,
            String time,
            boolean unread,
            View.OnClickListener listener
    ) {
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(12), dp(12), dp(12));
        row.setBackground(whiteCard(0));
        row.setMinimumHeight(dp(72));
        FrameLayout icon = MallIcons.iconSlot(context, iconType, 22);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.OVAL);
        iconBg.setColor(AppTheme.PROMO_BG);
        icon.setBackground(iconBg);
        // Icons that MallIcons marks as bottom color icons keep their own colors. All others are
        // tinted brand.
        tintIconSlot(icon, AppTheme.BRAND, iconType);
        row.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout texts = ui.vertical();
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tlp.leftMargin = dp(10);
        LinearLayout titleRow = ui.horizontal();
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(ui.text(title, TAO_TITLE, 14, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (time != null && !time.isEmpty()) {
            titleRow.addView(ui.text(time, TAO_SUB, 10, false));
        }
        texts.addView(titleRow);
        TextView previewView = ui.text(preview, TAO_SUB, 12, false);
        previewView.setMaxLines(1);
        previewView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(previewView, topMargin(4));
        row.addView(texts, tlp);
        if (unread) {
            View dot = new View(context);
            GradientDrawable dg = new GradientDrawable();
            dg.setShape(GradientDrawable.OVAL);
            dg.setColor(AppTheme.BRAND);
            dot.setBackground(dg);
            dot.setTag("mall_unread_dot");
            dot.setContentDescription("未读");
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(8), dp(8));
            dlp.leftMargin = dp(8);
            row.addView(dot, dlp);
        }
        row.setOnClickListener(listener);
        applyPressScale(row);
        return row;
    }

    /**
     * The 66dp indent equals the row's 12dp padding plus the 44dp icon plus the 10dp text margin,
     * so the line starts under the text column.
     */
    View buildMessageDivider() {
        View divider = new View(context);
        divider.setBackgroundColor(TAO_DIVIDER);
        LinearLayout wrap = ui.vertical();
        wrap.setPadding(dp(66), 0, 0, 0);
        wrap.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        return wrap;
    }

    /**
     * With a back handler it reuses backRow and restyles child 1, the title, as dark 18sp text.
     * Without one it shows a plain large title.
     */
    LinearLayout buildCartHeader() {
        LinearLayout wrap = ui.vertical();
        wrap.setPadding(dp(14), dp(6), dp(14), dp(10));
        if (onBack != null) {
            LinearLayout row = backRow("购物车");
            TextView tv = (TextView) row.getChildAt(1);
            tv.setTextColor(TAO_TITLE);
            // The single-argument setTextSize uses sp units, like the sizes used elsewhere.
            tv.setTextSize(18);
            wrap.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            wrap.addView(ui.text("购物车", TAO_TITLE, 22, true));
        }
        return wrap;
    }

    interface OnFilterPick {
        void onPick(String label);
    }

    /**
     * Each tab pairs a key with a display label. The key goes to the listener and is compared with
     * activeLabel, while the display label has an AppData count appended. Example: three orders
     * waiting to ship show the label with " 3" but still report the bare key. The first tab has no
     * count.
     */
    HorizontalScrollView buildOrderFilterTabs(
            String activeLabel,
            AppData data,
            OnFilterPick listener
    ) {
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setBackgroundColor(AppTheme.CARD);
        scroll.setPadding(dp(8), dp(8), dp(8), dp(8));
        String[][] tabs = {
                {"全部", "全部"},
                {"待确认", "待确认 " + data.orderCountByStatus("WAIT_CONFIRM")},
                {"待发货", "待发货 " + data.orderCountByStatus("WAIT_SHIP")},
                {"待收货", "待收货 " + data.orderCountByStatus("SHIPPED")},
                {"已完成", "已完成 " + data.orderCountByStatus("COMPLETED")},
                {"售后", "售后 " + data.orderAfterSaleCount()},
        };
        LinearLayout row = ui.horizontal();
        for (int i = 0; i < tabs.length; i++) {
            String key = tabs[i][0];
            String label = tabs[i][1];
            boolean selected = key.equals(activeLabel);
            TextView tab = ui.plainText(label, selected ? Color.WHITE : TAO_SUB, 11, selected);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(10), dp(6), dp(10), dp(6));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(14));
            if (selected) {
                bg.setColors(new int[]{AppTheme.ORANGE, AppTheme.BRAND});
                bg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            } else {
                bg.setColor(Color.rgb(245, 245, 245));
            }
            tab.setBackground(bg);
            tab.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPick(key);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                lp.leftMargin = dp(6);
            }
            row.addView(tab, lp);
        }
        // The row wraps its own width inside the scroll view, so tabs past the screen edge can be
        // scrolled to.
        scroll.addView(row, new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return scroll;
    }

    /**
     * The check circle does not change on tap. It reports the opposite of the value it was built
     * with, and the new state only shows once a new card is built.
     */
    LinearLayout buildCartOrderCard(
            JSONObject order,
            JSONObject product,
            AppData data,
            View cover,
            boolean selected,
            CartSelectionListener selectionListener
    ) {
        LinearLayout card = ui.vertical();
        ui.applyCard(card, 14);
        card.setPadding(dp(10), dp(10), dp(10), dp(10));
        long orderId = order.optLong("id", 0);
        LinearLayout head = ui.horizontal();
        head.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout check = buildSelectCheck(selected);
        check.setOnClickListener(v -> {
            if (selectionListener != null) {
                selectionListener.onToggle(orderId, !selected);
            }
        });
        head.addView(check, new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView shop = ui.text("云杉商城", TAO_TITLE, 12, true);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        slp.leftMargin = dp(8);
        head.addView(shop, slp);
        String status = data.orderStatusLabel(order.optString("status", ""));
        head.addView(ui.text(status, AppTheme.BRAND, 11, true));
        card.addView(head);
        LinearLayout body = ui.horizontal();
        body.setPadding(0, dp(10), 0, 0);
        body.setGravity(Gravity.CENTER_VERTICAL);
        // The 30dp spacer equals the 22dp check plus its 8dp gap, which puts the cover under the
        // shop name column.
        View pad = new View(context);
        body.addView(pad, new LinearLayout.LayoutParams(dp(30), 1));
        if (cover != null) {
            body.addView(cover, new LinearLayout.LayoutParams(dp(88), dp(88)));
        }
        LinearLayout info = ui.vertical();
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ilp.leftMargin = dp(10);
        info.addView(ui.text(product.optString("name", "--"), TAO_TITLE, 13, false));
        // The amount text comes from CommerceFlow and goes through buildPriceText, so a plain yen
        // amount gets the split large-number style.
        String price = CommerceFlow.orderAmount(order);
        info.addView(buildPriceText(price), topMargin(8));
        // A missing quantity shows as x1.
        info.addView(ui.text("x" + order.optInt("quantity", 1), TAO_SUB, 11, false), topMargin(4));
        body.addView(info, ilp);
        card.addView(body);
        card.setTag(order);
        return card;
    }

    interface CartSelectionListener {
        void onToggle(long orderId, boolean selected);
    }

    /**
     * Both the circle and the label trigger onToggleAll. With count 0 the pay button is disabled
     * and dimmed to 45% alpha, so onCheckout cannot fire.
     */
    LinearLayout buildCartCheckoutBar(
            boolean allSelected,
            int count,
            String totalText,
            View.OnClickListener onToggleAll,
            View.OnClickListener onCheckout
    ) {
        LinearLayout bar = ui.horizontal();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(10), dp(12), dp(10));
        bar.setBackgroundColor(AppTheme.CARD);
        FrameLayout check = buildSelectCheck(allSelected);
        check.setOnClickListener(onToggleAll);
        bar.addView(check, new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView all = ui.text("全选", TAO_TITLE, 12, false);
        all.setOnClickListener(onToggleAll);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.leftMargin = dp(6);
        bar.addView(all, alp);
        LinearLayout total = ui.vertical();
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tlp.leftMargin = dp(10);
        total.addView(ui.text("合计 " + totalText, TAO_TITLE, 13, true));
        total.addView(ui.text("已选" + count + "种商品", TAO_SUB, 10, false), topMargin(2));
        bar.addView(total, tlp);
        TextView pay = ui.text("结算(" + count + ")", Color.WHITE, 13, true);
        pay.setGravity(Gravity.CENTER);
        pay.setPadding(dp(18), dp(10), dp(18), dp(10));
        GradientDrawable pbg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{AppTheme.ORANGE, AppTheme.BRAND}
        );
        pbg.setCornerRadius(dp(20));
        pay.setBackground(pbg);
        pay.setEnabled(count > 0);
        pay.setAlpha(count > 0 ? 1f : 0.45f);
        applyPressScale(pay);
        pay.setOnClickListener(onCheckout);
        bar.addView(pay);
        return bar;
    }

    /**
     * Selected draws a solid orange circle with a centered 14dp check image. Unselected draws a
     * white circle with a 1dp brand ring and no children.
     */
    FrameLayout buildSelectCheck(boolean selected) {
        FrameLayout box = new FrameLayout(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        if (selected) {
            bg.setColor(AppTheme.ORANGE);
        } else {
            bg.setColor(Color.WHITE);
            bg.setStroke(dp(1), AppTheme.BRAND);
        }
        box.setBackground(bg);
        if (selected) {
            ImageView check = new ImageView(context);
            check.setImageResource(R.drawable.ic_mall_check);
            check.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER);
            box.addView(check, lp);
        }
        return box;
    }

    interface MinePageListener {
        void onAddress();

        void onCustomerService();

        void onMerchant();

        void onOrderFilter(String status);

        void onAllOrders();

        void onPointsDetail();

        void onEquityDetail();
    }

    /**
     * The membership badge is added only when the raw data flag vMembershipEnabled is true. The
     * avatar is optional, and with none the text column starts at the left.
     */
    LinearLayout buildMineHeader(
            String displayName,
            String serial,
            View avatar,
            AppData data,
            MinePageListener listener
    ) {
        LinearLayout root = ui.vertical();
        root.setBackground(gradientStrip());
        root.setPadding(dp(14), dp(14), dp(14), dp(16));
        if (onBack != null) {
            root.addView(backRow("我的商城"), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        LinearLayout profile = ui.horizontal();
        profile.setGravity(Gravity.CENTER_VERTICAL);
        if (avatar != null) {
            profile.addView(avatar, new LinearLayout.LayoutParams(dp(56), dp(56)));
        }
        LinearLayout texts = ui.vertical();
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tlp.leftMargin = dp(12);
        texts.addView(ui.text(displayName, Color.WHITE, 18, true));
        if (data.raw().optBoolean("vMembershipEnabled", false)) {
            texts.addView(ShoppingMemberBadge.create(context, ui, data), ShoppingMemberBadge.layout(ui));
        }
        texts.addView(
                ui.text("云杉序号 " + serial, Color.argb(210, 255, 255, 255), 11, false),
                topMargin(4)
        );
        profile.addView(texts, tlp);
        root.addView(profile);
        root.addView(buildMineOrderShortcuts(data, listener), topMargin(14));
        return root;
    }

    /**
     * The all-orders filter string calls onAllOrders. Every other filter string is passed to
     * onOrderFilter unchanged. A null listener turns all taps into no-ops.
     */
    private LinearLayout buildMineOrderShortcuts(AppData data, MinePageListener listener) {
        return OrderShortcutViews.panel(
                context,
                ui,
                data,
                true,
                filter -> {
                    if (listener == null) {
                        return;
                    }
                    if ("全部".equals(filter)) {
                        listener.onAllOrders();
                    } else {
                        listener.onOrderFilter(filter);
                    }
                }
        );
    }

    /**
     * Two equal-weight cards, each with a 6dp left margin. With a null listener the cards get a
     * null click listener and still show press feedback.
     */
    LinearLayout buildMineAssetRow(
            String pointsText,
            String equityText,
            MinePageListener listener
    ) {
        LinearLayout row = ui.horizontal();
        row.setPadding(dp(8), dp(8), dp(8), dp(4));
        row.setBackgroundColor(ui.bg);
        row.addView(
                assetCard("我的积分", pointsText, "明细", listener == null ? null : v -> listener.onPointsDetail()),
                weight(6)
        );
        row.addView(
                assetCard(
                        "我的贡献值",
                        equityText,
                        "明细",
                        listener != null ? v -> listener.onEquityDetail() : null
                ),
                weight(6)
        );
        return row;
    }

    private LinearLayout assetCard(
            String title,
            String value,
            String suffix,
            View.OnClickListener listener
    ) {
        LinearLayout card = ui.vertical();
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        ui.applyCard(card, 14);
        card.addView(ui.text(title, TAO_SUB, 11, false));
        TextView num = ui.text(value, TAO_PRICE, 22, true);
        num.setPadding(0, dp(4), 0, dp(4));
        card.addView(num);
        card.addView(ui.navigationText(suffix + " 〉", AppTheme.BRAND, 11, false));
        card.setOnClickListener(listener);
        applyPressScale(card);
        return card;
    }

    /**
     * Color icons show at 36 in a 40dp slot and are not tinted. Other icons show at 18 in a 24dp
     * slot, tinted orange. The icon type is kept as the slot's tag.
     */
    LinearLayout buildMineMenuItem(
            String iconType,
            String title,
            String subtitle,
            String trailing,
            View.OnClickListener listener
    ) {
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(14), dp(14), dp(14));
        row.setBackgroundColor(AppTheme.CARD);
        row.setMinimumHeight(dp(56));
        boolean colorIcon = MallIcons.isMineColorIcon(iconType);
        int size = colorIcon ? 36 : 18;
        FrameLayout icon = MallIcons.iconSlot(context, iconType, size);
        if (!colorIcon) {
            tintIconSlot(icon, AppTheme.ORANGE, iconType);
        }
        icon.setTag(iconType);
        row.addView(icon, new LinearLayout.LayoutParams(dp(colorIcon ? 40 : 24), dp(colorIcon ? 40 : 24)));
        LinearLayout texts = ui.vertical();
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tlp.leftMargin = dp(12);
        texts.addView(ui.text(title, TAO_TITLE, 14, true));
        if (subtitle != null && !subtitle.isEmpty()) {
            texts.addView(ui.text(subtitle, TAO_SUB, 11, false), topMargin(3));
        }
        row.addView(texts, tlp);
        // Appends a forward chevron unless the trimmed trailing text already ends in one of the
        // listed arrow or bracket characters. Example: "3 items" becomes "3 items ›", while text
        // ending in "〉" is left alone. Null or blank gives an empty trailing view.
        String right = trailing == null ? "" : trailing.trim();
        boolean hasFwdArrow = !right.isEmpty()
                && "<>‹›〈〉❮❯←→".indexOf(right.charAt(right.length() - 1)) >= 0;
        if (!right.isEmpty() && !hasFwdArrow) {
            right = right + " ›";
        }
        row.addView(ui.navigationText(right, TAO_SUB, 12, false));
        row.setOnClickListener(listener);
        applyPressScale(row);
        return row;
    }

    View buildMenuDivider() {
        View divider = new View(context);
        divider.setBackgroundColor(TAO_DIVIDER);
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        return divider;
    }

    /**
     * The visible mark is the empty-state image in an oval slot. The text icon before it is set to
     * GONE and takes no space, and it shares the same oval drawable instance as the slot.
     */
    LinearLayout emptyState(String line1, String line2) {
        LinearLayout root = ui.vertical();
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(32), dp(24), dp(32));
        root.setBackground(whiteCard(8));
        TextView icon = ui.text("购", AppTheme.BRAND, 28, true);
        icon.setGravity(Gravity.CENTER);
        GradientDrawable ibg = new GradientDrawable();
        ibg.setShape(GradientDrawable.OVAL);
        ibg.setColor(AppTheme.PROMO_BG);
        icon.setBackground(ibg);
        icon.setMinimumWidth(dp(56));
        icon.setMinimumHeight(dp(56));
        root.addView(icon);
        icon.setVisibility(View.GONE);
        FrameLayout iconSlot = new FrameLayout(context);
        iconSlot.setBackground(ibg);
        ImageView art = new ImageView(context);
        art.setImageResource(R.drawable.ic_mall_empty);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconSlot.addView(art, new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
        root.addView(iconSlot, new LinearLayout.LayoutParams(dp(56), dp(56)));
        root.addView(ui.text(line1, TAO_TITLE, 15, true), topMargin(12));
        root.addView(ui.text(line2, TAO_SUB, 12, false), topMargin(6));
        return root;
    }

    interface OnBottomTabListener {
        void onTab(String key);
    }

    interface OnTabPick {
        void onPick(String key);
    }

    /**
     * Only non-empty activities get a card, and both arguments must be non-null. The red-packet
     * card's 6dp gap applies only when a seckill card comes before it. With both empty, the
     * heading sits above an empty row.
     */
    LinearLayout buildLiveActivityStrip(
            JSONObject seckill,
            JSONObject redPacket,
            AppData data,
            View.OnClickListener onSeckill,
            View.OnClickListener onRedPacket
    ) {
        LinearLayout wrap = ui.vertical();
        wrap.setBackgroundColor(ui.bg);
        wrap.setPadding(dp(6), dp(6), dp(6), dp(4));

        TextView heading = ui.text("限时福利", AppTheme.BRAND, 13, true);
        heading.setGravity(Gravity.CENTER);
        wrap.addView(heading);

        LinearLayout row = ui.horizontal();
        row.setPadding(0, dp(6), 0, 0);
        LinearLayout.LayoutParams lpS = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (seckill.length() > 0) {
            row.addView(buildSeckillActivityCard(seckill, data, onSeckill), lpS);
        }
        LinearLayout.LayoutParams lpR = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lpR.leftMargin = seckill.length() > 0 ? dp(6) : 0;
        if (redPacket.length() > 0) {
            row.addView(buildRedPacketActivityCard(redPacket, data, onRedPacket), lpR);
        }
        wrap.addView(row);
        return wrap;
    }

    /**
     * The timer starts at 00:00:00, and attachLiveCountdown drives it from endsAt. The sheen and
     * the breathing wrapper on the action are added only when the activity is non-empty.
     */
    private LinearLayout buildSeckillActivityCard(
            JSONObject seckill,
            AppData data,
            View.OnClickListener listener
    ) {
        LinearLayout card = ui.vertical();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(8), dp(12), dp(8), dp(12));
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.rgb(255, 59, 48), AppTheme.BRAND_DEEP}
        );
        bg.setCornerRadius(dp(10));
        card.setBackground(bg);

        card.addView(
                activityHeading(
                        "限时秒杀",
                        R.drawable.ic_home_seckill,
                        0,
                        seckill.length() > 0
                )
        );

        TextView subtitle = ui.text(
                data.activityTitle(seckill, "整点开抢"),
                Color.argb(240, 255, 255, 255),
                11,
                false
        );
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, dp(6), 0, 0);
        subtitle.setMaxLines(2);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(subtitle);

        TextView timer = ui.text("00:00:00", Color.rgb(255, 230, 80), 18, true);
        timer.setGravity(Gravity.CENTER);
        timer.setPadding(0, dp(6), 0, dp(4));
        // Monospace digits keep the timer's width steady as the seconds change.
        timer.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        card.addView(timer);
        attachLiveCountdown(timer, seckill);

        TextView action = ui.text(
                seckill.length() > 0 ? "立即抢购" : "敬请期待",
                Color.WHITE,
                11,
                true
        );
        action.setGravity(Gravity.CENTER);
        action.setPadding(dp(14), dp(5), dp(14), dp(5));
        GradientDrawable abg = new GradientDrawable();
        abg.setCornerRadius(dp(12));
        abg.setColor(Color.argb(72, 255, 255, 255));
        action.setBackground(abg);
        if (seckill.length() > 0) {
            PromoSheen.attach(action, 0);
        }
        // The action is added once, either inside the breathing wrapper or on its own.
        View actionHost = seckill.length() > 0
                ? PromoBreath.wrap(action, dp(8), dp(3))
                : null;
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.topMargin = dp(4);
        card.addView(actionHost != null ? actionHost : action, alp);
        card.setOnClickListener(listener);
        applyPressScale(card);
        startGlow(card);
        return card;
    }

    private LinearLayout buildRedPacketActivityCard(
            JSONObject redPacket,
            AppData data,
            View.OnClickListener listener
    ) {
        LinearLayout card = ui.vertical();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(8), dp(12), dp(8), dp(12));
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.rgb(255, 140, 0), Color.rgb(255, 68, 0)}
        );
        bg.setCornerRadius(dp(10));
        card.setBackground(bg);

        card.addView(
                activityHeading(
                        "红包活动",
                        R.drawable.ic_home_redpacket,
                        1,
                        redPacket.length() > 0
                )
        );

        TextView subtitle = ui.text(
                data.activityTitle(redPacket, "惊喜福利等你来"),
                Color.argb(240, 255, 255, 255),
                11,
                false
        );
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, dp(6), 0, 0);
        subtitle.setMaxLines(2);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(subtitle);

        String value = data.activitySubtitle(redPacket, "积分翻倍");
        // A positive rewardPoints replaces the AppData subtitle with a points amount. Example: 50
        // shows "+50" followed by the points word.
        if (redPacket.optLong("rewardPoints", 0) > 0) {
            value = "+" + redPacket.optLong("rewardPoints", 0) + " 积分";
        }
        TextView amt = ui.text(value, Color.rgb(255, 248, 220), 18, true);
        amt.setGravity(Gravity.CENTER);
        amt.setPadding(0, dp(6), 0, dp(4));
        amt.setMaxLines(1);
        amt.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(amt);

        TextView action = ui.text(
                redPacket.length() > 0 ? "点击拆红包" : "敬请期待",
                Color.WHITE,
                11,
                true
        );
        action.setGravity(Gravity.CENTER);
        action.setPadding(dp(14), dp(5), dp(14), dp(5));
        GradientDrawable abg = new GradientDrawable();
        abg.setCornerRadius(dp(12));
        abg.setColor(Color.argb(72, 255, 255, 255));
        action.setBackground(abg);
        if (redPacket.length() > 0) {
            PromoSheen.attach(action, 2);
        }
        View actionHost = redPacket.length() > 0
                ? PromoBreath.wrap(action, dp(8), dp(3))
                : null;
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.topMargin = dp(4);
        card.addView(actionHost != null ? actionHost : action, alp);
        card.setOnClickListener(listener);
        applyPressScale(card);
        startGlow(card);
        return card;
    }

    /**
     * kind is passed to PromoMotionIcon when animating. The static image is marked not important
     * for accessibility, and the title text beside it carries the meaning.
     */
    private LinearLayout activityHeading(
            String title,
            int resId,
            int kind,
            boolean animate
    ) {
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER);
        FrameLayout slot = new FrameLayout(context);
        View iconView;
        if (animate) {
            iconView = new PromoMotionIcon(context, resId, kind);
        } else {
            ImageView img = new ImageView(context);
            img.setImageResource(resId);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            iconView = img;
        }
        slot.addView(iconView, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
        row.addView(slot, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView text = ui.text(title, Color.WHITE, 13, true);
        text.setGravity(Gravity.CENTER);
        row.addView(text);
        return row;
    }

    /**
     * Runs a single scale from one value to the other, with no repeat, and leaves the view at the
     * end value. With reduced motion it stays at normal size. attachLiveCountdown uses 1 to 1.06
     * over a scaled 500ms.
     */
    private void startPulseScale(View view, float from, float to, long duration) {
        if (view == null) {
            return;
        }
        if (MotionKit.reduced(view.getContext())) {
            view.setScaleX(1f);
            view.setScaleY(1f);
            return;
        }
        view.setScaleX(from);
        view.setScaleY(from);
        view.animate()
                .scaleX(to)
                .scaleY(to)
                .setDuration(MotionKit.scaled(view.getContext(), duration))
                .setInterpolator(MotionKit.EASE_OUT)
                .start();
    }

    /**
     * Fades the card from 90% to full alpha over a MotionKit-scaled 220ms. With reduced motion it
     * stays fully opaque.
     */
    private void startGlow(View card) {
        if (card == null) {
            return;
        }
        card.setAlpha(1f);
        if (MotionKit.reduced(card.getContext())) {
            return;
        }
        card.setAlpha(0.9f);
        card.animate()
                .alpha(1f)
                .setDuration(MotionKit.scaled(card.getContext(), 220))
                .setInterpolator(MotionKit.EASE_OUT)
                .start();
    }

    /**
     * Starts a countdown that redraws once per second on the main looper; a detach stops it and
     * an attach starts it again. With no activity data it shows a fixed "即将开始". When there is
     * no parsable end time it shows "热抢中" with a single scale pulse instead. A finished countdown
     * shows "已结束" and stops rescheduling itself.
     */
    private void attachLiveCountdown(TextView timer, JSONObject activity) {
        if (activity == null || activity.length() == 0) {
            timer.setText("即将开始");
            return;
        }
        long endMs = parseActivityEndMs(activity.optString("endsAt", ""));
        if (endMs <= 0) {
            timer.setText("热抢中");
            startPulseScale(timer, 1f, 1.06f, 500);
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                // Example: 3,725,000ms left gives 1 hour, 2 minutes and 5 seconds, shown as
                // 01:02:05. Hours are not capped at 24, so a window two days long shows 48 or
                // more.
                long left = endMs - System.currentTimeMillis();
                if (left <= 0) {
                    timer.setText("已结束");
                    return;
                }
                long h = left / (60 * 60 * 1000L);
                long m = (left % (60 * 60 * 1000L)) / (60 * 1000L);
                long s = (left % (60 * 1000L)) / 1000L;
                timer.setText(String.format(java.util.Locale.CHINA, "%02d:%02d:%02d", h, m, s));
                handler.postDelayed(this, 1000L);
            }
        };
        timer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Removing pending ticks before running one keeps a re-attach from starting a
                // second chain next to the first.
                handler.removeCallbacks(tick);
                tick.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacks(tick);
            }
        });
        // The first tick runs right away so the text is correct before the view is attached. That
        // call also starts the once-per-second chain.
        tick.run();
    }

    /**
     * Accepts "yyyy-MM-dd HH:mm:ss", with either a space or a 'T' between date and time. Only the
     * first 19 characters are read, so any fraction or zone suffix is dropped, and
     * SimpleDateFormat reads the value in the device's default time zone. Shorter or unparsable
     * strings give -1.
     */
    private long parseActivityEndMs(String endsAt) {
        if (endsAt == null || endsAt.isEmpty()) {
            return -1;
        }
        try {
            String v = endsAt.replace('T', ' ');
            if (v.length() >= 19) {
                SimpleDateFormat fmt = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss",
                        java.util.Locale.CHINA
                );
                return fmt.parse(v.substring(0, 19)).getTime();
            }
        } catch (Exception ignored) {
            // Ignore malformed date.
        }
        return -1;
    }

    /**
     * Shows the message as two incoming bubbles under a gradient head that uses the AppData sender
     * name. The first bubble holds the title with its createdAt time, and the second holds the
     * content with no time.
     */
    LinearLayout buildMessageConversation(JSONObject message, AppData data) {
        LinearLayout wrap = ui.vertical();
        wrap.setBackgroundColor(ui.bg);

        LinearLayout head = ui.horizontal();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setBackground(gradientStrip());
        head.setPadding(dp(12), dp(10), dp(12), dp(10));
        FrameLayout av = MallIcons.iconSlot(context, "message", 20);
        tintIconSlot(av, Color.WHITE);
        head.addView(av, new LinearLayout.LayoutParams(dp(36), dp(36)));
        LinearLayout texts = ui.vertical();
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tlp.leftMargin = dp(10);
        texts.addView(ui.text(data.mallSenderName(message), Color.WHITE, 15, true));
        texts.addView(ui.text("云杉商城官方", Color.argb(210, 255, 255, 255), 11, false), topMargin(2));
        head.addView(texts, tlp);
        wrap.addView(head);

        LinearLayout thread = ui.vertical();
        thread.setPadding(dp(12), dp(12), dp(12), dp(12));
        String title = message.optString("title", "");
        String content = message.optString("content", "");
        String time = message.optString("createdAt", "");
        thread.addView(
                chatBubble(false, data.mallSenderName(message), title, time)
        );
        thread.addView(
                chatBubble(false, data.mallSenderName(message), content, ""),
                topMargin(8)
        );
        wrap.addView(thread);
        return wrap;
    }

    /**
     * onSend receives the send button view. The typed text is reached through the bar's tag, which
     * is the EditText.
     */
    LinearLayout buildMessageReplyBar(View.OnClickListener onSend) {
        LinearLayout bar = ui.horizontal();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(10), dp(8), dp(10), dp(8));
        bar.setBackgroundColor(AppTheme.CARD);
        EditText input = new EditText(context);
        input.setVerticalScrollBarEnabled(false);
        input.setHint("回复云杉商城客服…");
        input.setTextSize(13);
        input.setSingleLine(true);
        input.setBackground(whiteField(16));
        input.setPadding(dp(10), dp(8), dp(10), dp(8));
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView send = ui.text("发送", Color.WHITE, 12, true);
        send.setGravity(Gravity.CENTER);
        send.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable sbg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{AppTheme.ORANGE, AppTheme.BRAND}
        );
        sbg.setCornerRadius(dp(14));
        send.setBackground(sbg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(8);
        send.setOnClickListener(onSend);
        bar.addView(send, lp);
        bar.setTag(input);
        return bar;
    }

    interface MessageOpenListener {
        void onOpen(JSONObject message);
    }

    /**
     * Every bubble is 72% of the screen width, whatever the text length. Mine is end-aligned
     * orange with white text. Others are white with a divider-colored border and the sender name
     * above the text. 'T' in the time is replaced by a space.
     */
    private LinearLayout chatBubble(
            boolean mine,
            String sender,
            String content,
            String time
    ) {
        LinearLayout row = ui.horizontal();
        row.setGravity(mine ? Gravity.END : Gravity.START);
        LinearLayout bubble = ui.vertical();
        bubble.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable bbg = new GradientDrawable();
        bbg.setCornerRadius(dp(10));
        if (mine) {
            bbg.setColor(AppTheme.ORANGE);
        } else {
            bbg.setColor(AppTheme.CARD);
            bbg.setStroke(dp(1), TAO_DIVIDER);
        }
        bubble.setBackground(bbg);
        if (!mine && sender != null && !sender.isEmpty()) {
            bubble.addView(ui.text(sender, AppTheme.BRAND, 10, true));
        }
        TextView body = ui.text(content, mine ? Color.WHITE : TAO_TITLE, 13, false);
        body.setLineSpacing(dp(2), 1f);
        // The body gets no top margin when no sender line sits above it.
        bubble.addView(
                body,
                topMargin(mine || sender == null || sender.isEmpty() ? 0 : 4)
        );
        if (time != null && !time.isEmpty()) {
            TextView tv = ui.text(time.replace('T', ' '), TAO_SUB, 9, false);
            tv.setPadding(0, dp(4), 0, 0);
            bubble.addView(tv);
        }
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                (int) (context.getResources().getDisplayMetrics().widthPixels * 0.72f),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        row.addView(bubble, blp);
        return row;
    }

    /**
     * Filled buttons use the orange-to-brand gradient with white text. Outlined ones use a
     * transparent fill, a 1dp brand border and brand text.
     */
    private TextView actionButton(String text, boolean fill, View.OnClickListener listener) {
        TextView btn = ui.text(text, fill ? Color.WHITE : AppTheme.BRAND, 11, true);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(12), dp(6), dp(12), dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        if (fill) {
            bg.setColors(new int[]{AppTheme.ORANGE, AppTheme.BRAND});
            bg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        } else {
            bg.setColor(Color.TRANSPARENT);
            bg.setStroke(dp(1), AppTheme.BRAND);
        }
        btn.setBackground(bg);
        btn.setOnClickListener(listener);
        applyPressScale(btn);
        return btn;
    }

    /**
     * Stacks a value over a label on a faint white rounded pill, for placement on the gradient
     * hero.
     */
    private LinearLayout statPill(String value, String label) {
        LinearLayout pill = ui.vertical();
        pill.setGravity(Gravity.CENTER_HORIZONTAL);
        pill.setPadding(dp(6), dp(8), dp(6), dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(8));
        bg.setColor(Color.argb(36, 255, 255, 255));
        pill.setBackground(bg);
        pill.addView(ui.text(value, Color.WHITE, 12, true));
        pill.addView(ui.text(label, Color.argb(200, 255, 255, 255), 10, false), topMargin(4));
        return pill;
    }

    /**
     * Returns a new drawable per call, so each header gets its own instance.
     */
    private GradientDrawable gradientStrip() {
        return new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{AppTheme.ORANGE, AppTheme.BRAND}
        );
    }

    private GradientDrawable promoCardBg() {
        return new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{AppTheme.ORANGE, AppTheme.BRAND, AppTheme.BRAND_DEEP}
        );
    }

    /**
     * The gradient is transparent at both ends, so the 28dp line shows orange only in the middle
     * and fades out at its tips.
     */
    private View accentLine() {
        View line = new View(context);
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.TRANSPARENT, AppTheme.ORANGE, Color.TRANSPARENT}
        );
        line.setBackground(bg);
        line.setLayoutParams(new LinearLayout.LayoutParams(dp(28), dp(2)));
        return line;
    }

    private GradientDrawable whiteCard(int radius) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppTheme.CARD);
        bg.setCornerRadius(dp(radius));
        return bg;
    }

    private GradientDrawable whiteField(int radius) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppTheme.CARD);
        bg.setCornerRadius(dp(radius));
        return bg;
    }

    private GradientDrawable pillBg(boolean selected) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        bg.setColor(selected ? AppTheme.PROMO_BG : Color.rgb(245, 245, 245));
        return bg;
    }

    /**
     * Color icons keep their artwork and only dim to 90% alpha when idle. Mono icons are tinted
     * brand when selected and a fixed idle color otherwise, using SRC_IN, which keeps each icon's
     * shape and replaces its color. Scale is reset to 1 in both branches.
     */
    private void applyBottomTabIconState(
            FrameLayout slot,
            String iconType,
            boolean selected
    ) {
        for (int i = 0; i < slot.getChildCount(); i++) {
            View child = slot.getChildAt(i);
            if (!(child instanceof ImageView)) {
                continue;
            }
            ImageView icon = (ImageView) child;
            if (MallIcons.isBottomColorIcon(iconType)) {
                icon.clearColorFilter();
                icon.setAlpha(selected ? 1f : 0.90f);
                icon.setScaleX(1f);
                icon.setScaleY(1f);
            } else {
                icon.setAlpha(1f);
                icon.setScaleX(1f);
                icon.setScaleY(1f);
                icon.setColorFilter(
                        selected ? AppTheme.BRAND : 0xFFF3A15E,
                        PorterDuff.Mode.SRC_IN
                );
            }
        }
    }

    /**
     * Clears any earlier filter and tints every ImageView child. Children of other types are left
     * as they are.
     */
    private void tintIconSlot(FrameLayout slot, int color) {
        for (int i = 0; i < slot.getChildCount(); i++) {
            View child = slot.getChildAt(i);
            if (child instanceof ImageView) {
                ImageView icon = (ImageView) child;
                icon.clearColorFilter();
                icon.setAlpha(1f);
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Icons that MallIcons marks as bottom color icons are only set to 95% alpha, and the color
     * argument is not applied to them.
     */
    private void tintIconSlot(FrameLayout slot, int color, String iconType) {
        if (MallIcons.isBottomColorIcon(iconType)) {
            for (int i = 0; i < slot.getChildCount(); i++) {
                View child = slot.getChildAt(i);
                if (child instanceof ImageView) {
                    ImageView icon = (ImageView) child;
                    icon.clearColorFilter();
                    icon.setAlpha(0.95f);
                }
            }
            return;
        }
        tintIconSlot(slot, color);
    }

    /**
     * Gives the press feedback shared by cards, buttons and rows here: a 97% scale through
     * MotionKit.
     */
    void applyPressScale(View view) {
        MotionKit.attachPress(view, 0.97f);
    }

    /**
     * Full-width, wrap-height params with a dp top margin. Most stacked children use it.
     */
    private LinearLayout.LayoutParams topMargin(int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(dp);
        return lp;
    }

    /**
     * Builds an equal-weight slot with the given dp left margin. The first item in a row gets the
     * margin too.
     */
    private LinearLayout.LayoutParams weight(int leftDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = dp(leftDp);
        return lp;
    }

    /**
     * A negative height becomes -2, which is WRAP_CONTENT. Any other height is converted from dp.
     */
    private LinearLayout.LayoutParams matchTop(int heightDp, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightDp < 0 ? -2 : dp(heightDp)
        );
        lp.topMargin = dp(topDp);
        return lp;
    }

    /**
     * Returns the fixed grid cover height. Neither argument changes the result.
     */
    static int imageHeightForProduct(JSONObject product, int cellWidthDp) {
        return GRID_IMAGE_HEIGHT;
    }

}
