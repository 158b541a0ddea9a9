/*
 * Builds the programmatic Android view trees for the local-life section: a page header, the hero
 * banner, the quick and full category grids, promo banners, offer cards and the offer detail page,
 * cards for user posts read from JSON, and the game hall. The class holds only a Context and a
 * NativeDesign factory, and each build method returns a new view tree for the caller to attach.
 * Taps are passed back through the ServiceListener, OfferListener and GameListener interfaces the
 * caller supplies. Shared private helpers (whiteCard, pill, chip, heroCover and the layout-param
 * factories) keep corner radii, tints and spacing consistent across every card.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalLifeLightUi {
    /**
     * Role-named color aliases. TITLE, SECTION and CARD_TITLE all resolve to the same theme text
     * color, and EYEBROW resolves to the muted color, so recoloring one role means changing its
     * alias here.
     */
    private static final int TITLE = AppTheme.TEXT;
    private static final int EYEBROW = AppTheme.MUTED;
    private static final int SECTION = AppTheme.TEXT;
    private static final int CARD_TITLE = AppTheme.TEXT;

    /**
     * Static game table with five strings per row: a key, a display title, a description, the key
     * repeated, and a dot-separated tag line. The repeated key sits in the position gameCard takes
     * as its mode argument.
     */
    static final String[][] GAMES = {
            {"helix", "来啊盖楼", "卡通盖楼。点一下，楼层落下，放准了往上叠，放歪了会掉。三颗心用完本局结束。", "helix", "竖屏 · 点按 · 盖楼"},
            {"stack", "宝石花园", "晶莹宝石，连消绽放。滑动交换相邻宝石，享受连锁消除的乐趣。", "stack", "全屏 · 滑动 · 消除"},
            {"tunnel", "梦境迷宫", "暖色立体迷宫，用摇杆引导滚珠穿过小径，寻找闪亮出口。", "tunnel", "全屏 · 立体 · 闯关"},
            {"dash", "晴空赛车", "驶入明亮的立体赛道，转向、漂移与加速，享受追逐视角的竞速。", "dash", "横屏全屏 · 立体竞速"},
    };

    /**
     * Used to create raw views and to read resources, configuration, assets and shared
     * preferences.
     */
    private final Context context;
    /**
     * Factory for the styled views, backgrounds and click binding, and the single source of dp
     * conversion.
     */
    private final NativeDesign ui;

    LocalLifeLightUi(Context context, NativeDesign ui) {
        this.context = context;
        this.ui = ui;
    }

    /**
     * Every size in this class goes through this delegate, so all dimensions share NativeDesign's
     * density rounding.
     */
    int dp(float value) { return ui.dp(value); }

    /**
     * Lays out a 44dp back button, a title with zero width and weight 1 that takes the leftover
     * space, and a 44dp blank view on the right. Because the slots on both sides are equal, the
     * title stays centered in the row.
     */
    LinearLayout buildPageHeader(String title, View.OnClickListener back) {
        LinearLayout head = ui.horizontal();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setMinimumHeight(dp(48));
        head.setPadding(dp(4), dp(4), dp(4), dp(4));
        head.setBackgroundColor(AppTheme.CARD);
        // The caller's back listener is handed to AppNavigation, which builds the button itself.
        head.addView(AppNavigation.back(context, ui, back), new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView label = ui.textSingleLine(title, TITLE, 18, true); label.setGravity(Gravity.CENTER);
        head.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // 尾部留出与返回键同宽的空位，使标题保持居中。
        View trailingBalance = new View(context);
        head.addView(trailingBalance, new LinearLayout.LayoutParams(dp(44), dp(44)));
        return head;
    }

    /**
     * Places a centered title above a rounded gradient frame. In that frame, a full-bleed scene
     * image sits under a column holding the motto, an accent bar and the slogan.
     */
    View buildHero() {
        LinearLayout page = ui.vertical();
        page.setPadding(dp(14), dp(4), dp(14), 0);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = ui.text("本地生活", Color.rgb(73, 56, 45), 18, true);
        title.setGravity(Gravity.CENTER);
        // setAccessibilityHeading exists only from API 28 (P). Older devices skip it and the title
        // is read as plain text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setAccessibilityHeading(true);
        }
        page.addView(title, matchWrap());
        FrameLayout header = new FrameLayout(context);
        GradientDrawable headerBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xfffff0e3, 0xfffff9ef, 0xfffffcf8});
        // The corner radius on the background combined with clipToOutline clips the scene image to
        // the rounded corners. Without the clip, the image would paint square corners over the
        // gradient.
        headerBg.setCornerRadius(dp(22)); header.setBackground(headerBg);
        header.setClipToOutline(true);
        ImageView scene = new ImageView(context);
        scene.setImageResource(R.drawable.local_life_header_scene);
        // FIT_XY stretches the scene to fill the frame in both directions and ignores its aspect
        // ratio.
        scene.setScaleType(ImageView.ScaleType.FIT_XY);
        // The scene is decorative, so screen readers skip it and read only the copy above it.
        scene.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(scene, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout copy = ui.vertical(); copy.setGravity(Gravity.CENTER_HORIZONTAL);
        copy.setPadding(dp(18), dp(16), dp(18), dp(16));
        // The view is created with empty text because the real text is set just below as a
        // spannable with a colored tail.
        TextView motto = ui.text("", Color.rgb(73, 56, 45), 25, true);
        android.text.SpannableString mottoText = new android.text.SpannableString("让日常，多一点美好");
        // The span runs from index 4 to the end. In "让日常，多一点美好" that colors "多一点美好" orange-red,
        // while "让日常，" keeps the base brown.
        mottoText.setSpan(new android.text.style.ForegroundColorSpan(0xffcd5126), 4,
                mottoText.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        motto.setText(mottoText);
        motto.setLetterSpacing(0f); motto.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        motto.setGravity(Gravity.CENTER); copy.addView(motto, matchWrap());
        View accent = new View(context);
        GradientDrawable accentBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xffffb879, 0xffffdbb1});
        accentBg.setCornerRadius(dp(2)); accent.setBackground(accentBg);
        accent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A 32×3dp gradient bar placed 6dp under the motto. It is hidden from accessibility like
        // the scene.
        LinearLayout.LayoutParams accentLp = new LinearLayout.LayoutParams(dp(32), dp(3));
        accentLp.topMargin = dp(6); copy.addView(accent, accentLp);
        TextView slogan = ui.text("吃喝玩乐有去处，生活琐事有着落", 0xff826b58, 12, false);
        slogan.setGravity(Gravity.CENTER); copy.addView(slogan, topMargin(8));
        header.addView(copy, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.addView(header, topMargin(8));
        return page;
    }

    /**
     * Builds a two-row by five-column grid of equal-weight cells inside a white card. The key
     * array fills cells by index, and whatever cells are left over become "all services" cells.
     */
    View buildQuickCategories(ServiceListener serviceListener, View.OnClickListener showAll) {
        LinearLayout wrap = ui.vertical();
        wrap.setPadding(dp(8), dp(14), dp(8), dp(14));
        wrap.setBackground(whiteCard(22));

        // Nine quick categories fill the first cells; the tenth cell opens the full service list.
        String[] tenItemOrder = {"recycle", "food", "rent", "housekeeping", "entertainment",
                "hotel", "repair", "flower", "pet"};

        // For each cell, index = row * 5 + col. With nine keys, row 0 covers indices 0–4 and row 1
        // covers 5–9; index 9 equals the array length and falls to the else branch. Every index at
        // or past the array length produces an "all" cell, and keys beyond index 9 are never
        // shown.
        for (int row = 0; row < 2; row++) {
            LinearLayout line = ui.horizontal();
            for (int col = 0; col < 5; col++) {
                int index = row * 5 + col;
                if (index < tenItemOrder.length) {
                    // LocalLifeCatalog.find resolves each key to its catalog entry, and
                    // categoryCell reads that entry's name, key and color.
                    line.addView(categoryCell(LocalLifeCatalog.find(tenItemOrder[index]), serviceListener), cellLp());
                } else {
                    // The "all" cell is built with a null service listener, so the handler
                    // categoryCell binds does nothing when tapped; showAll is then bound to the
                    // same cell.
                    View more = categoryCell(new LocalLifeCatalog.Cat("all", "全部服务",
                            "浏览全部同城服务", AppTheme.BRAND), null);
                    ui.bindClick(more, showAll);
                    line.addView(more, cellLp());
                }
            }
            // The first row gets no top margin and the second row sits 16dp below it.
            wrap.addView(line, topMargin(row == 0 ? 0 : 16));
        }
        return wrap;
    }

    /**
     * Lays out every entry of LocalLifeCatalog.CATS four per row in a white card, under a heading
     * row whose count is literal text that does not follow the array's length.
     */
    View buildCategoryGrid(ServiceListener serviceListener) {
        LinearLayout page = ui.vertical(); page.setPadding(dp(14), dp(16), dp(14), dp(8));
        LinearLayout head = ui.horizontal(); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(6), 0, dp(6), dp(12));
        head.addView(ui.text("全部服务", SECTION, 17, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(ui.text("22 个分类", EYEBROW, 11, false));
        page.addView(head);
        LinearLayout grid = ui.vertical(); grid.setPadding(dp(4), dp(12), dp(4), dp(12));
        grid.setBackground(whiteCard(22));
        LocalLifeCatalog.Cat[] cats = LocalLifeCatalog.CATS;
        // Steps through the array four at a time. With 10 categories, rows start at i = 0, 4 and
        // 8, and the last row holds indices 8 and 9 plus two blank views. The blank views keep
        // every cell at a quarter of the width.
        for (int i = 0; i < cats.length; i += 4) {
            LinearLayout row = ui.horizontal();
            for (int col = 0; col < 4; col++) {
                int index = i + col;
                row.addView(index < cats.length ? categoryCell(cats[index], serviceListener)
                        : new View(context), cellLp());
            }
            grid.addView(row, topMargin(i == 0 ? 0 : 12));
        }
        page.addView(grid);
        return page;
    }

    /**
     * Only the 86×46dp button is bound to freePost; the surrounding row is not clickable.
     */
    View buildFreePostBanner(View.OnClickListener freePost) {
        LinearLayout row = ui.horizontal(); row.setPadding(dp(16), dp(18), dp(16), dp(18));
        row.setBackground(whiteCard(20)); LinearLayout intro = ui.vertical();
        intro.addView(ui.text("分享你的同城信息", SECTION, 16, true));
        intro.addView(ui.text("免费发布，与同城用户分享", AppTheme.MUTED, 12, false), topMargin(6));
        row.addView(intro, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button start = ui.primary("去发布");
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(dp(86), dp(46));
        buttonLp.leftMargin = dp(12); ui.bindClick(start, freePost); row.addView(start, buttonLp);
        return row;
    }

    /**
     * Places a 40dp category icon centered in a 50dp frame. Next to it, a weighted column shows
     * the name in the category's darkened text color and the blurb in muted gray.
     */
    View buildServiceBanner(LocalLifeCatalog.Cat category) {
        LinearLayout row = ui.horizontal(); row.setPadding(dp(16), dp(18), dp(16), dp(18));
        row.setBackground(whiteCard(20));
        FrameLayout icon = new FrameLayout(context);
        icon.addView(LocalLifeIcons.iconSlot(context, category.key, 40), new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER));
        row.addView(icon, new LinearLayout.LayoutParams(dp(50), dp(50)));
        LinearLayout copy = ui.vertical();
        copy.addView(ui.text(category.name, categoryTextColor(category), 20, true));
        copy.addView(ui.text(category.blurb, AppTheme.MUTED, 12, false), topMargin(5));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = dp(12); row.addView(copy, lp); return row;
    }

    /**
     * A rounded amber-on-cream text block; the message is shown as given.
     */
    View buildNotice(String message) {
        TextView note = ui.text(message, Color.parseColor("#8A5A00"), 12, false);
        note.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.parseColor("#FFF6E0"));
        bg.setCornerRadius(dp(12)); note.setBackground(bg); return note;
    }

    /**
     * Unpacks an Offer into the full overload. offer.image goes into the tone parameter, which
     * that overload uses as the cover asset.
     */
    View buildOfferCard(LocalLifeCatalog.Offer offer, boolean freePost, OfferListener offerListener) {
        return buildOfferCard(offer.name, offer.area, offer.price, offer.detail, offer.phone,
                offer.image, offer.hours, offer.tags, offer.score, offer.address, freePost, offerListener);
    }

    /**
     * Stacks a 216dp cover image above a rounded card. The card holds a category pill, title,
     * price, tag pills, a "服务信息" block with address, hours and area lines, then the detail text
     * and a closing hint.
     */
    View buildDetail(LocalLifeCatalog.Offer offer, LocalLifeCatalog.Cat category, boolean freePost,
                     Runnable offerAction) {
        LinearLayout page = ui.vertical();
        // An empty badge string means heroCover adds no badge label.
        page.addView(heroCover(offer.image, "", 216));
        LinearLayout card = ui.vertical();
        card.setPadding(dp(18), dp(20), dp(18), dp(20));
        card.setBackground(whiteCard(22));
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(dp(14), dp(12), dp(14), 0); page.addView(card, cardLp);
        // freePost only changes the pill text. The pill color always comes from
        // categoryTextColor(category), so category must be non-null even for free posts.
        card.addView(pill(freePost ? "同城免费发布" : category.name, AppTheme.FIELD_BG,
                categoryTextColor(category)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = ui.text(offer.name, CARD_TITLE, 22, true);
        title.setLineSpacing(dp(3), 1); card.addView(title, topMargin(12));
        card.addView(ui.text(offer.price, AppTheme.BRAND, 21, true), topMargin(10));
        // tags is split on "·" into equal-width pills; see tagRow.
        card.addView(tagRow(offer.tags), topMargin(12));
        card.addView(ui.divider(), dividerMargin(18));
        card.addView(sectionLabel("服务信息"), topMargin(18));
        card.addView(infoLine("位置", offer.address), topMargin(8));
        card.addView(infoLine("时间", offer.hours), topMargin(4));
        card.addView(infoLine("范围", offer.area), topMargin(4));
        card.addView(sectionLabel("详细介绍"), topMargin(20));
        TextView detail = ui.text(offer.detail, AppTheme.TEXT, 15, false);
        detail.setLineSpacing(dp(4), 1); card.addView(detail, topMargin(10));
        card.addView(ui.divider(), dividerMargin(18));
        card.addView(ui.text("请进入信息详情，通过发布者名片加好友沟通。", AppTheme.MUTED, 12, false), topMargin(12));
        return page;
    }

    /**
     * Builds a list card with a 98dp square cover and text column on top, then a two-line summary,
     * a divider, and a footer with the price and a "查看详情" chip. The whole card and the chip open
     * the same offer.
     */
    View buildOfferCard(String name, String area, String price, String detail, String phone,
                        String tone, String hours, String tags, String score, String address,
                        boolean freePost, OfferListener offerListener){
        // Snapshots the arguments into an Offer once. Both click handlers capture this object, so
        // the listener receives exactly the values the card displays.
        LocalLifeCatalog.Offer selectedOffer = new LocalLifeCatalog.Offer(
                name, area, price, detail, phone, tone, hours, tags, score, address
        );

        LinearLayout card = ui.vertical();
        card.setPadding(dp(14), dp(14), dp(14), dp(10));
        card.setBackground(whiteCard(20));

        LinearLayout head = ui.horizontal();
        head.setGravity(Gravity.TOP);

        FrameLayout media = heroCover(tone, "", 98);
        // Replaces the cover frame's background with a 14dp rounded fill and clips to it, so the
        // photo gets rounded corners.
        media.setBackground(ui.solid(AppTheme.FIELD_BG, 14, 0, 0));
        media.setClipToOutline(true);
        head.addView(media, new LinearLayout.LayoutParams(dp(98), dp(98)));

        LinearLayout info = ui.vertical();

        TextView title = ui.text(name, CARD_TITLE, 16, true);
        title.setLineSpacing(dp(3), 1);
        title.setMaxLines(2);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        info.addView(title);

        TextView areaText = ui.text(area, AppTheme.MUTED, 12, false);
        areaText.setMaxLines(2);
        areaText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        info.addView(areaText, topMargin(7));

        // Free posts show a fixed "同城免费发布" label instead of their tag string.
        String tagText = freePost ? "同城免费发布" : tags;
        info.addView(ui.textSingleLine(tagText, AppTheme.FAINT, 11, false), topMargin(6));

        LinearLayout.LayoutParams infoLp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        infoLp.leftMargin = dp(13);
        head.addView(info, infoLp);

        card.addView(head);

        TextView summary = ui.text(detail, AppTheme.MUTED, 13, false);
        summary.setMaxLines(2);
        summary.setEllipsize(android.text.TextUtils.TruncateAt.END);
        card.addView(summary, topMargin(12));

        card.addView(ui.divider(), dividerMargin(12));

        LinearLayout footer = ui.horizontal();

        TextView priceText = ui.text(price, AppTheme.BRAND, 16, true);
        priceText.setMaxLines(2);
        footer.addView(
                priceText,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
        );

        TextView detailButton =
                chip("查看详情", AppTheme.BRAND);
        detailButton.setMinHeight(dp(44));
        detailButton.setGravity(Gravity.CENTER);
        // Appends the offer name to the chip's description so screen readers can tell repeated
        // "查看详情" chips apart.
        detailButton.setContentDescription("查看详情" + name);
        // Guarded by a null check. With a null offerListener, taps on the chip or the card do
        // nothing.
        ui.bindClick(
                detailButton,
                view -> {
                    if (offerListener != null) {
                        offerListener.onOpen(selectedOffer);
                    }
                }
        );

        LinearLayout.LayoutParams buttonLp =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        dp(44)
                );
        // The footer gives the price weight 1 and the chip a fixed 44dp height, so long prices
        // wrap onto a second line instead of pushing the chip off screen.
        buttonLp.leftMargin = dp(8);

        footer.addView(
                detailButton,
                buttonLp
        );

        card.addView(footer, topMargin(4));
        card.setContentDescription("查看详情：" + name);

        ui.bindCardClick(
                card,
                view -> {
                    if (offerListener != null) {
                        offerListener.onOpen(selectedOffer);
                    }
                }
        );

        return card;
    }

    /**
     * Renders one user post from a JSON object. With org.json, optString returns "" for missing
     * keys, optBoolean returns false and optLong returns 0, so absent fields collapse to empty
     * text, an unpinned post or no date.
     */
    View buildUserPost(JSONObject post, OfferListener offerListener){
        LinearLayout card = ui.vertical();
        card.setPadding(dp(13), dp(13), dp(13), dp(12));
        card.setBackground(whiteCard(18));

        LinearLayout row = ui.horizontal();

        // The post's "image" value becomes the cover; values starting with /uploads/ are loaded
        // from the server (see heroCover).
        FrameLayout cover = heroCover(post.optString("image"), "", 110);
        cover.setBackground(ui.solid(AppTheme.FIELD_BG, 12, 0, 0));
        cover.setClipToOutline(true);
        row.addView(cover, new LinearLayout.LayoutParams(dp(110), dp(110)));

        JSONArray imageArray = post.optJSONArray("images");

        // The photo-count badge appears only when "images" holds more than one entry. For example,
        // three entries show "3 张" in the cover's bottom-right corner.
        if (imageArray != null && imageArray.length() > 1) {
            TextView countBadge =
                    ui.text(imageArray.length() + " 张", Color.WHITE, 10, true);
            countBadge.setPadding(dp(7), dp(3), dp(7), dp(3));
            countBadge.setBackground(ui.solid(0x88000000, 8, 0, 0));

            FrameLayout.LayoutParams badgeLp =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
            badgeLp.setMargins(0, 0, dp(6), dp(6));
            cover.addView(countBadge, badgeLp);
        }

        LinearLayout body = ui.vertical();

        LinearLayout.LayoutParams bodyLp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        bodyLp.leftMargin = dp(12);
        row.addView(body, bodyLp);

        // A pinned post gets an orange "竞价置顶" pill above the title.
        if (post.optBoolean("pinned")) {
            body.addView(
                    pill("竞价置顶", 0xfffff3df, AppTheme.ORANGE),
                    topMargin(2)
            );
        }

        TextView title =
                ui.text(post.optString("title", "同城信息"), AppTheme.TEXT, 16, true);
        title.setMaxLines(2);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        body.addView(title);

        // LocalPostTypography.highlight may return null, and in that case the accented fact line
        // is left out.
        LocalPostTypography.Fact fact = LocalPostTypography.highlight(post);
        if (fact != null) {
            TextView factText = ui.plainText(
                    fact.value,
                    LocalPostTypography.accent(post.optString("category")),
                    16,
                    true
            );
            factText.setMaxLines(2);
            factText.setEllipsize(android.text.TextUtils.TruncateAt.END);
            body.addView(factText, topMargin(6));
        }

        TextView summary =
                ui.text(LocalPostTypography.summary(post), AppTheme.MUTED, 12, false);
        summary.setMaxLines(2);
        summary.setEllipsize(android.text.TextUtils.TruncateAt.END);
        body.addView(summary, topMargin(7));

        // City and district are joined with a space. If both are missing, " " trims to empty and
        // the placeholder "位置待确认" is shown. The untrimmed string is what goes into the Offer built
        // further down.
        String area =
                post.optString("city") + " " + post.optString("district");

        TextView areaText =
                ui.text(
                        area.trim().isEmpty() ? "位置待确认" : area.trim(),
                        AppTheme.FAINT,
                        11,
                        false
                );
        areaText.setMaxLines(1);
        areaText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        body.addView(areaText, topMargin(8));

        card.addView(row);

        LinearLayout footer =
                ui.horizontal();
        footer.setGravity(Gravity.CENTER_VERTICAL);

        String publisher =
                post.optString("authorName");

        // The publisher name falls back from authorName to userNo, and then to the fixed "发布者".
        if (publisher.isEmpty()) {
            publisher = post.optString("userNo");
        }

        if (publisher.isEmpty()) {
            publisher = "发布者";
        }

        String dateText = "";
        // "time" is read as epoch milliseconds, the unit java.util.Date takes. It is formatted as
        // two-digit month and day, and a zero, negative or missing value omits the " · date"
        // suffix.
        if (post.optLong("time") > 0) {
            dateText =
                    new SimpleDateFormat("MM-dd", Locale.CHINA)
                            .format(new Date(post.optLong("time")));
        }

        TextView publisherText =
                ui.text(
                        publisher + (dateText.isEmpty() ? "" : " · " + dateText),
                        AppTheme.MUTED,
                        11,
                        false
                );
        publisherText.setSingleLine();
        publisherText.setEllipsize(android.text.TextUtils.TruncateAt.END);

        footer.addView(
                publisherText,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
        );

        // The category pill shows the name of the catalog entry found for the post's "category"
        // key.
        footer.addView(
                pill(
                        LocalLifeCatalog.find(post.optString("category")).name,
                        AppTheme.BRAND_TINT,
                        AppTheme.BRAND
                ),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        );

        card.addView(footer, topMargin(12));

        // Only the four known status codes map to a label. Any other value, including a missing
        // one, adds no status line.
        String stateText = "";
        String status = post.optString("status");

        if ("PENDING".equals(status)) {
            stateText = "待审核";
        } else if ("ONLINE".equals(status)) {
            stateText = "已发布";
        } else if ("REJECTED".equals(status)) {
            stateText = "未通过";
        } else if ("OFFLINE".equals(status)) {
            stateText = "已下架";
        }

        if (!stateText.isEmpty()) {
            card.addView(
                    ui.text(stateText, AppTheme.TEXT, 12, true),
                    topMargin(10)
            );
        }

        // Rejected posts also show the reviewer's remark after "未通过：", which is empty text when
        // "reviewRemark" is absent.
        if ("REJECTED".equals(post.optString("status"))) {
            card.addView(
                    ui.text(
                            "未通过："
                                    + post.optString("reviewRemark"),
                            AppTheme.BRAND,
                            12,
                            false
                    ),
                    topMargin(8)
            );
        }

        // The listener receives this reduced Offer rather than the JSON. Price, phone, hours, tags
        // and score are empty strings, and area is the untrimmed city–district join.
        LocalLifeCatalog.Offer offer =
                new LocalLifeCatalog.Offer(
                        post.optString("title"),
                        area,
                        "",
                        post.optString("body"),
                        "",
                        post.optString("image"),
                        "",
                        "",
                        "",
                        post.optString("address")
                );

        card.setContentDescription("查看同城信息：" + post.optString("title"));

        ui.bindClick(
                card,
                view -> {
                    if (offerListener != null) {
                        offerListener.onOpen(offer);
                    }
                }
        );

        return card;
    }

    /**
     * Adds a gradient heading, then one card per object in the games array; entries that are not
     * JSON objects are skipped. Each card starts with drawn artwork, which is swapped for a
     * bundled or remote icon when one applies. An empty array shows "暂无开放的游戏" instead.
     */
    LinearLayout buildGameHall(JSONArray games, String apiBase, GameListener launch) {
        LinearLayout page = ui.vertical();
        LinearLayout head = ui.vertical(); head.setPadding(dp(14), dp(14), dp(14), dp(14));
        GradientDrawable headBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor("#FFF0E3"), Color.parseColor("#FFF9F2")});
        headBg.setCornerRadius(dp(16)); head.setBackground(headBg);
        head.addView(ui.text("给生活一点乐趣", TITLE, 20, true));
        head.addView(ui.text("中文全屏畅玩，发现属于你的好时光。", AppTheme.MUTED, 12, false), topMargin(4));
        page.addView(head);
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.optJSONObject(i); if (game == null) continue;
            // gameId fills both the id and mode arguments, and the tap handler reports the id.
            LinearLayout card = gameCard(game.optString("gameId"), game.optString("title"),
                    game.optString("description"), game.optString("gameId"), game.optString("tags"), launch);
            String iconUrl = game.optString("iconUrl", "");
            if ("shanhe".equals(game.optString("gameId"))) {
                // The shanhe icon is read from bundled assets. If opening the file throws, the
                // catch leaves the drawn artwork in place, because removeViewAt runs only after
                // the stream opened. try-with-resources closes the stream either way.
                try (java.io.InputStream in = context.getAssets()
                        .open("games/shanhe/assets/game-icon.webp")) {
                    ImageView icon = new ImageView(context);
                    icon.setImageBitmap(BitmapFactory.decodeStream(in));
                    icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    icon.setContentDescription("山河烽火游戏图标");
                    // Index 0 is the GameArtworkView that gameCard always adds first, so this
                    // replaces it with the icon in the same slot.
                    card.removeViewAt(0);
                    card.addView(icon, 0, new LinearLayout.LayoutParams(dp(56), dp(56)));
                } catch (java.io.IOException ignored) {}
            } else if (!iconUrl.isEmpty()) {
                card.removeViewAt(0);
                NativeDesign.ProductImageView icon = new NativeDesign.ProductImageView(
                        context, game.optString("title"));
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // A relative icon path is prefixed with apiBase; for example, "/icons/a.webp"
                // becomes apiBase + "/icons/a.webp". Absolute URLs are used unchanged.
                icon.load(iconUrl.startsWith("/") ? apiBase + iconUrl : iconUrl);
                card.addView(icon, 0, new LinearLayout.LayoutParams(dp(56), dp(56)));
            }
            page.addView(card, topMargin(10));
        }
        if (games.length() == 0) page.addView(ui.text("暂无开放的游戏", AppTheme.MUTED, 13, false), topMargin(12));
        return page;
    }

    /**
     * Builds a row with 56dp artwork, a weighted text column (title, two-line description, tags)
     * and a "去玩" chip. The whole row is the tap target, and launch receives the id when it is
     * non-null.
     */
    private LinearLayout gameCard(String id, String title, String desc, String mode, String tags, GameListener launch) {
        LinearLayout row = ui.horizontal(); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(12), dp(12), dp(12));
        row.setBackground(whiteCard(20));
        GameArtworkView icon = new GameArtworkView(context, id);
        icon.setContentDescription(title + "游戏图标");
        row.addView(icon, new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout text = ui.vertical();
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textLp.leftMargin = dp(12); row.addView(text, textLp);
        text.addView(ui.textSingleLine(title, CARD_TITLE, 16, true));
        TextView description = ui.text(desc, AppTheme.MUTED, 12, false);
        description.setMaxLines(2); description.setEllipsize(android.text.TextUtils.TruncateAt.END);
        description.setLineSpacing(dp(2), 1); text.addView(description, topMargin(4));
        text.addView(ui.text(tags, Color.parseColor("#667085"), 11, true), topMargin(6));
        row.addView(chip("去玩", AppTheme.BRAND));
        ui.bindClick(row, v -> { if (launch != null) launch.onGame(id); });
        return row;
    }

    /**
     * Builds a vertical cell with an oval icon badge over a single-line label. A tap reports
     * category.key to the service listener if one was given.
     */
    private View categoryCell(LocalLifeCatalog.Cat category, ServiceListener serviceListener) {
        LinearLayout box = ui.vertical(); box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(2), dp(3), dp(2), dp(3));
        box.setContentDescription(category.name);
        box.addView(categoryIconBadge(category), new LinearLayout.LayoutParams(dp(44), dp(44)));
        // Label size follows the cell width on screen and the user's font scale.
        float fontScale = Math.max(1f,
                context.getResources().getConfiguration().fontScale);
        // For example, at screenWidthDp 360 and fontScale 1: (360 − 56) / 5 − 4 = 56.8, and 56.8 /
        // 4.1 ≈ 13.9, which is capped at 12sp. At fontScale 1.5 the result is 56.8 / 6.15 ≈ 9.2sp.
        // The floor of 1 keeps very narrow screens from producing a zero or negative size.
        float labelSp = Math.min(12f, Math.max(1f,
                ((context.getResources().getConfiguration().screenWidthDp - 56f) / 5f - 4f)
                        / (fontScale * 4.1f)));
        TextView label = ui.plainText(category.name, AppTheme.TEXT, labelSp, true);
        label.setGravity(Gravity.CENTER); label.setMaxLines(1);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LinearLayout.LayoutParams labelLp = matchWrap(); labelLp.topMargin = dp(8);
        box.addView(label, labelLp);
        ui.bindClick(box, v -> { if (serviceListener != null) serviceListener.onService(category.key); });
        return box;
    }

    /**
     * The badge is an oval gradient running from 13% to 7.5% opacity of the category color, with a
     * 1dp ring of the same color at alpha 42/255. The 29dp icon sits centered in a 32dp slot.
     */
    private FrameLayout categoryIconBadge(LocalLifeCatalog.Cat category) {
        FrameLayout badge = new FrameLayout(context);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{tint(category.color, .13f), tint(category.color, .075f)});
        bg.setShape(GradientDrawable.OVAL);
        bg.setStroke(dp(1), Color.argb(42, Color.red(category.color), Color.green(category.color), Color.blue(category.color)));
        badge.setBackground(bg);
        badge.setElevation(dp(1.5f));
        badge.addView(LocalLifeIcons.iconSlot(context, category.key, 29),
                new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
        return badge;
    }

    /**
     * Keeps the RGB of color and replaces its alpha with the fraction given. For example, .13
     * gives round(33.15) = 33, and .075 gives round(19.125) = 19.
     */
    private int tint(int color, float alpha) {
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Splits on the middle dot, trims each piece and drops blanks; each remaining tag becomes a
     * pill with weight 1, so the pills share the row equally. For example, "A · B · " yields pills
     * "A" and "B". A null string or one with only blanks yields a single default "同城服务" pill.
     */
    private LinearLayout tagRow(String tags) {
        LinearLayout row = ui.horizontal(); row.setGravity(Gravity.CENTER_VERTICAL);
        String[] values = tags == null ? new String[0] : tags.split("·");
        boolean added = false;
        for (String value : values) {
            String tag = value.trim(); if (tag.isEmpty()) continue;
            TextView pill = pill(tag, Color.parseColor("#F2F4F7"), Color.parseColor("#667085"));
            if (added) {
                LinearLayout.LayoutParams spaced = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                spaced.leftMargin = dp(6); row.addView(pill, spaced);
            } else {
                row.addView(pill, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            added = true;
        }
        if (!added) row.addView(pill("同城服务", Color.parseColor("#F2F4F7"), Color.parseColor("#667085")));
        return row;
    }

    /**
     * A rounded 11sp bold label, limited to two lines with an ellipsis at the end.
     */
    private TextView pill(String text, int bgColor, int textColor) {
        TextView view = ui.text(text, textColor, 11, true);
        view.setPadding(dp(8), dp(5), dp(8), dp(5));
        view.setMaxLines(2); view.setEllipsize(android.text.TextUtils.TruncateAt.END);
        GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(dp(10));
        bg.setColor(bgColor); view.setBackground(bg); return view;
    }

    /**
     * A pale rounded tile showing a centered muted label above a bold value of at most two lines.
     */
    private LinearLayout factTile(String label, String value) {
        LinearLayout box = ui.vertical(); box.setPadding(dp(8), dp(10), dp(8), dp(10));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.parseColor("#FFF7F2"));
        bg.setCornerRadius(dp(14)); box.setBackground(bg);
        TextView labelView = ui.text(label, AppTheme.MUTED, 11, false); labelView.setGravity(Gravity.CENTER);
        box.addView(labelView);
        TextView valueView = ui.text(value, AppTheme.TEXT, 12, true); valueView.setGravity(Gravity.CENTER);
        valueView.setMaxLines(2); box.addView(valueView, topMargin(4));
        return box;
    }

    /**
     * Gives each tile equal weight, and adds an 8dp gap only when another tile follows.
     */
    private LinearLayout.LayoutParams factLp(boolean hasNext) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (hasNext) lp.rightMargin = dp(8);
        return lp;
    }

    private TextView sectionLabel(String value) { return ui.text(value, SECTION, 16, true); }

    /**
     * Worked example: a pure red color (255, 0, 0) becomes (round(140.6), round(23.92),
     * round(30.68)) = (141, 24, 31). Each channel can reach at most about 153, so the result is
     * always a darker shade.
     */
    private int categoryTextColor(LocalLifeCatalog.Cat category) {
        // 将分类色加深为同色相的文字色，在浅色卡片上保持可读对比度。
        return Color.rgb(Math.round(Color.red(category.color) * .48f + 18.199999f),
                Math.round(Color.green(category.color) * .48f + 23.919998f),
                Math.round(Color.blue(category.color) * .48f + 30.679998f));
    }

    /**
     * A row with the muted label on the left and the value right-aligned in the remaining weighted
     * width, 12dp apart.
     */
    private LinearLayout infoLine(String label, String value) {
        LinearLayout row = ui.horizontal(); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(10), 0, dp(10));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.TRANSPARENT);
        bg.setCornerRadius(dp(14)); row.setBackground(bg);
        row.addView(ui.text(label, AppTheme.MUTED, 12, false));
        TextView valueView = ui.text(value, AppTheme.TEXT, 13, false); valueView.setGravity(Gravity.END);
        LinearLayout.LayoutParams valueLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        valueLp.leftMargin = dp(12); row.addView(valueView, valueLp);
        return row;
    }

    /**
     * Builds an image area of the given height with an optional red badge in the bottom-right
     * corner. Assets starting with /uploads/ are fetched from the server. Other assets go through
     * LocalLifePhotos.load, and if it returns null, a centered placeholder icon on the field
     * background is shown instead.
     */
    private FrameLayout heroCover(String asset, String badge, int height) {
        FrameLayout cover = new FrameLayout(context);
        NativeDesign.ProductImageView image = new NativeDesign.ProductImageView(context, "同城信息");
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A null asset counts as local and is passed to LocalLifePhotos.load.
        boolean remote = asset != null && asset.startsWith("/uploads/");
        Bitmap bitmap = remote ? null : LocalLifePhotos.load(context, asset);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            image.setBackgroundColor(AppTheme.FIELD_BG);
            image.setImageResource(R.drawable.ic_local_filled_housekeeping);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        // The placeholder branch set CENTER_INSIDE, so the scale type is reset to CENTER_CROP for
        // the downloaded photo. The placeholder stays visible until the load replaces it.
        if (remote) {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The server base is read from the "share-points" preferences under "apiBase", with a
            // built-in default, and the asset path is appended directly to it.
            image.load(context.getSharedPreferences("share-points", Context.MODE_PRIVATE)
                    .getString("apiBase", "https://api.example") + asset);
        }
        cover.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(height)));
        TextView label = ui.text(badge, Color.WHITE, 12, true); label.setPadding(dp(8), dp(4), dp(8), dp(4));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.parseColor("#E1251B"));
        bg.setCornerRadius(dp(10)); label.setBackground(bg);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
        // Covers taller than 180dp lift the badge 42dp from the bottom instead of 10dp.
        badgeLp.rightMargin = dp(10); badgeLp.bottomMargin = dp(height > 180 ? 42 : 10);
        if (badge != null && !badge.isEmpty()) cover.addView(label, badgeLp);
        return cover;
    }

    /**
     * Colored 12sp bold text on a background of the same color at alpha 28/255, so the chip's tint
     * always matches its text.
     */
    private TextView chip(String text, int color) {
        TextView chip = ui.text(text, color, 12, true);
        chip.setPadding(dp(10), dp(5), dp(10), dp(5));
        GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(dp(12));
        bg.setColor(Color.argb(28, Color.red(color), Color.green(color), Color.blue(color)));
        chip.setBackground(bg); return chip;
    }

    /**
     * The shared card background: theme card color, a 0.5dp light-gray stroke and the given corner
     * radius in dp.
     */
    private GradientDrawable whiteCard(float radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(AppTheme.CARD);
        drawable.setStroke(dp(.5f), 0xffeaecf0); drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private LinearLayout.LayoutParams cellLp() { return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); }
    private LinearLayout.LayoutParams matchWrap() { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
    private LinearLayout.LayoutParams topMargin(int value) { LinearLayout.LayoutParams lp = matchWrap(); lp.topMargin = dp(value); return lp; }
    /**
     * The divider height is never less than one pixel, even when dp(.5f) rounds down to zero.
     */
    private LinearLayout.LayoutParams dividerMargin(int value) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(.5f))); lp.topMargin = dp(value); return lp; }
    private LinearLayout.LayoutParams bottomPad() { LinearLayout.LayoutParams lp = matchWrap(); lp.bottomMargin = dp(2); return lp; }

    interface ServiceListener { void onService(String key); }
    /**
     * Card taps call onOpen with an Offer built from the card's data.
     */
    interface OfferListener { void onCall(String phone); void onOpen(LocalLifeCatalog.Offer offer); }
    interface GameListener { void onGame(String gameId); }
}
