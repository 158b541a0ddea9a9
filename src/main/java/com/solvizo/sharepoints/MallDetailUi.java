/*
 * Builds the Android views of a mall product detail screen from server JSON. buildPage stacks the
 * scrolling content from top to bottom: top bar, media gallery, price card, title, offer and
 * freight lines, service and SKU rows, specs, store card, open groups, reviews, text detail blocks
 * and long images. buildBottomBar builds the purchase dock as a separate view, and
 * buildReviewCardForSheet reuses the review card outside the page. Taps are forwarded to a
 * DetailActions callback, and image views come from a CoverBuilder. The section string picks the
 * accent colours, badges and buy label, and the class keeps no state beyond its Context and
 * NativeDesign helper.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only two final fields, so one instance can build any number of pages and docks. Every view
 * it creates is bound to the stored Context.
 */
final class MallDetailUi {
    /**
     * Shared colour constants. PINK_BG fills the detail block cards, PINK_SOFT fills chips,
     * avatars and join buttons, and the three TEXT_ shades are used for titles, body copy and
     * secondary labels.
     */
    static final int PINK_BG = 0xFFFFF5F8;
    static final int BOTTOM_BAR_RESERVE_DP = 108;
    static final int PINK_SOFT = 0xFFFFECF2;
    /**
     * ORANGE and RED are read from AppTheme, so theme values flow into accents, buy gradients and
     * chips here.
     */
    static final int ORANGE = AppTheme.ORANGE;
    static final int RED = AppTheme.BRAND;
    static final int TEXT_MAIN = 0xFF222222;
    static final int TEXT_BODY = 0xFF333333;
    static final int TEXT_SUB = 0xFF666666;

    private final Context context;
    private final NativeDesign ui;

    /**
     * Receives every user action the built views produce. onAddToCart, onOpenCart and onVisitStore
     * default to doing nothing; the rest must be implemented. Most builders check for a null
     * instance first, but buildBottomBar and the store card in buildPage call it directly, so
     * those need a non-null instance.
     */
    interface DetailActions {
        void onBack();
        void onBuy();

        default void onAddToCart() {
        }
        default void onOpenCart() {
        }
        void onShare();
        default void onVisitStore() {
        }

        void onContactService();

        void onViewAllReviews();

        /**
         * Gets the groupNo string read from an openGroups entry, which is empty when the entry has
         * no groupNo.
         */
        void onJoinGroup(String groupNo);

        /**
         * Receives "ALL", "IMAGE" or "VIDEO". A chip is drawn as active only when the reviewFilter
         * later passed to buildPage equals that exact string, so the host must pass the chosen
         * value back on the next build.
         */
        void onReviewFilterChange(String filter);
        /**
         * The video flag is true only for the review video frame here; the gallery passes whatever
         * flag ProductDetailGallery reports.
         */
        void onOpenMedia(String url, boolean video);
        void onSelectSku();
        void onOpenGroupSheet();
    }

    /**
     * Supplies image views for URLs. heightDp is a size hint, and galleryImage and detailLongImage
     * fall back to imageUrl with 0. buildDetailLongImages skips a null result from
     * detailLongImage.
     */
    interface CoverBuilder {
        View productCover(JSONObject product, int heightDp);
        View imageUrl(String url, int heightDp);

        default View galleryImage(String url) {
            return imageUrl(url, 0);
        }

        default View detailLongImage(String url) {
            return imageUrl(url, 0);
        }
    }

    MallDetailUi(Context context, NativeDesign ui) {
        this.context = context;
        this.ui = ui;
    }

    /**
     * Every pixel size in this class goes through this method, so NativeDesign alone decides how
     * dp values are converted to pixels.
     */
    int dp(float value) {
        return ui.dp(value);
    }

    /**
     * Treats a JSON null, a missing key, a blank string or the literal text "null" in any case as
     * absent and returns the fallback; otherwise it returns the trimmed value. Example: "  NULL "
     * gives the fallback, and " Box " gives "Box".
     */
    private static String displayValue(JSONObject object, String name, String fallback) {
        String value = object.isNull(name) ? "" : object.optString(name, "").trim();
        return value.isEmpty() || "null".equalsIgnoreCase(value) ? fallback : value;
    }


    /**
     * A missing mode yields the default label text, which passes through the overload below
     * unchanged because it is not one of the known codes.
     */
    private static String deliveryLabel(JSONObject product) {
        String mode = displayValue(product, "deliveryMode", "快递发货");
        return deliveryLabel(mode);
    }


    /**
     * Maps known delivery codes to display labels and returns any other string as it is. This lets
     * buildServiceRow pass free-text guarantee labels through it, so "PICKUP" becomes 到店自提 while
     * 正品保障 stays 正品保障.
     */
    private static String deliveryLabel(String mode) {
        if ("COURIER".equals(mode) || "EXPRESS".equals(mode)) return "快递发货";
        if ("PICKUP".equals(mode) || "SELF_PICKUP".equals(mode)) return "到店自提";
        if ("DIGITAL_COLLECTION".equals(mode)) return "数字藏品交付";
        return mode;
    }

    /**
     * Reads price, title, specs and section-specific fields from product. Reads media, reviews,
     * store, skus, serviceGuarantees, openGroups and detail blocks from detail. The addView order
     * is the on-screen order. The returned column has no scroll container and does not include the
     * bottom bar.
     */
    LinearLayout buildPage(JSONObject product, JSONObject detail, JSONObject selectedSku, String section, String reviewFilter, AppData data, CoverBuilder images, DetailActions actions) {
        LinearLayout page = ui.vertical();
        page.setBackgroundColor(Color.WHITE);
        page.addView(buildTopBar(actions));
        page.addView(buildGallery(product, detail, images, actions), fullWidth());
        // reviewStats comes from detail, not product. margin(0) keeps the price card flush against
        // the gallery.
        page.addView(buildPriceCard(product, section, data, detail.optJSONObject("reviewStats")), margin(0));
        page.addView(buildTitleBlock(product, section), margin(8));
        // Eligibility for the offer summary is decided entirely by SpecialOfferSummary.
        if (SpecialOfferSummary.eligible(product)) {
            page.addView(SpecialOfferSummary.create(ui, product, false), margin(8));
        }
        // This line depends on the product's mallType, not on the section argument. Example:
        // couponUseAmount "20" and rewardCoupon 5 give "优惠券使用金额 ¥20 / 件 · 售后期结束赠 ¥5 券". When
        // rewardCoupon is 0 or missing, the reward part is dropped.
        if ("SPECIAL".equals(product.optString("mallType"))) {
            TextView boost = ui.text("优惠券使用金额 ¥" + product.optString("couponUseAmount", "0") + " / 件"
                    + (product.optDouble("rewardCoupon", 0) > 0 ? " · 售后期结束赠 ¥" + product.optString("rewardCoupon") + " 券" : ""), RED, 13, true);
            boost.setPadding(dp(16), dp(12), dp(16), dp(12));
            page.addView(boost, margin(4));
        }
        // The freight line is added on every page; returnFreeShipping only chooses which text it
        // shows.
        TextView freight = ui.text(product.optBoolean("returnFreeShipping", false) ? "退货包邮 · 商家承担退货运费" : "退货运费由买家承担", AppTheme.BRAND, 12, true);
        freight.setPadding(dp(16), dp(10), dp(16), dp(10));
        page.addView(freight, margin(4));
        // Both the service row and the SKU row read their arrays from detail and return null when
        // the array is missing or empty, so these null checks leave them off the page.
        LinearLayout serviceRow = buildServiceRow(detail, actions);
        if (serviceRow != null) page.addView(serviceRow, margin(8));
        LinearLayout sku = buildSkuChooseRow(detail, selectedSku, images, actions);
        if (sku != null) page.addView(sku, margin(8));
        page.addView(buildSpecSection(product), margin(8));
        // The store card appears only when detail carries a store object. Both the 进店 link and the
        // whole card call onVisitStore.
        JSONObject store = detail.optJSONObject("store");
        if (store != null) {
            LinearLayout brand = ui.vertical();
            brand.setPadding(dp(16), dp(18), dp(16), dp(18));
            brand.setBackground(ui.solid(0xFFFFF8EF, 16, 0xFFF8E5D0, 1));
            brand.setTag("product_store_card");
            LinearLayout top = ui.horizontal();
            top.setGravity(Gravity.CENTER_VERTICAL);
            String logo = store.optString("logoUrl", "");
            // The logo is shown only when logoUrl is non-empty. The meta column takes the
            // remaining width through weight 1, which pushes the link to the right edge.
            if (!logo.isEmpty()) top.addView(images.imageUrl(logo, 44), new LinearLayout.LayoutParams(dp(44), dp(44)));
            LinearLayout meta = ui.vertical();
            meta.setPadding(dp(10), 0, dp(8), 0);
            TextView name = ui.text(store.optString("name", "商品所属店铺"), TEXT_MAIN, 16, true);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(name);
            // A missing productCount reads as 0, so the line then shows 在售 0 件.
            meta.addView(ui.text("在售 " + store.optInt("productCount") + " 件好物 · 平台保障", TEXT_SUB, 11, false), margin(5));
            top.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView visit = ui.navigationText("进店  ›", AppTheme.BRAND, 13, true);
            visit.setPadding(dp(12), dp(12), 0, dp(12));
            visit.setOnClickListener(view -> actions.onVisitStore());
            top.addView(visit);
            brand.addView(top);
            // An empty or missing description is replaced by a fixed line of store copy.
            TextView desc = ui.text(store.optString("description", "").isEmpty() ? "用心挑选好物，认真服务每一笔订单" : store.optString("description"), TEXT_SUB, 12, false);
            desc.setMaxLines(2);
            desc.setEllipsize(TextUtils.TruncateAt.END);
            brand.addView(desc, margin(12));
            brand.setOnClickListener(view -> actions.onVisitStore());
            // margin(12) gives a full-width, 12dp-top layout; the side margins then inset the card
            // so its rounded border is visible.
            LinearLayout.LayoutParams brandParams = margin(12);
            brandParams.leftMargin = dp(12);
            brandParams.rightMargin = dp(12);
            page.addView(brand, brandParams);
        }
        // Open groups are shown only in the GROUP section, and only when detail has at least one
        // entry.
        if ("GROUP".equals(section)) {
            LinearLayout openGroups = buildOpenGroupsSection(detail, actions);
            if (openGroups != null) page.addView(openGroups, margin(8));
        }
        // Reviews, then text detail blocks, then long images. The 28dp spacer at the end leaves
        // room below the last section.
        page.addView(buildReviewSection(detail, reviewFilter, images, actions), margin(10));
        page.addView(buildDetailBlocks(detail, section, images, actions), margin(8));
        LinearLayout longImages = buildDetailLongImages(detail, images, actions);
        if (longImages != null) page.addView(longImages, margin(8));
        page.addView(spacer(28));
        return page;
    }

    /**
     * The gallery is fixed at 280dp high. The media and galleryImages arrays are passed as read,
     * so either may be null, and the media callback checks for null actions.
     */
    private View buildGallery(JSONObject product, JSONObject detail, CoverBuilder images, DetailActions actions) {
        ProductDetailGallery gallery = new ProductDetailGallery(context, ui, dp(280));
        gallery.bind(detail.optJSONArray("media"), detail.optJSONArray("galleryImages"), product, images, (url, video) -> {
            if (actions != null) actions.onOpenMedia(url, video);
        });
        return gallery;
    }

    /**
     * Returns null when detail has no skus. With no selected SKU or no specLabel, the value reads
     * 请选择 › in ORANGE; otherwise it shows the label in TEXT_MAIN.
     */
    private LinearLayout buildSkuChooseRow(JSONObject product, JSONObject selectedSku, CoverBuilder images, DetailActions actions) {
        JSONArray skus = product.optJSONArray("skus");
        if (skus == null || skus.length() == 0) return null;
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setBackgroundColor(Color.WHITE);
        row.setLayoutParams(fullWidth());

        row.addView(ui.text("选择规格", TEXT_SUB, 14, false));
        String selected = selectedSku != null ? selectedSku.optString("specLabel", "") : "";
        String selectedImage = selectedSku != null ? selectedSku.optString("imageUrl", "") : "";
        LinearLayout right = ui.horizontal();
        right.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // The thumbnail appears only for a real image URL. It has its own click listener, so a tap
        // on it opens the image, while taps elsewhere on the row call onSelectSku.
        if (!selectedImage.isEmpty() && !"null".equalsIgnoreCase(selectedImage)) {
            View thumb = images.imageUrl(selectedImage, 40);
            thumb.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(40)));
            thumb.setOnClickListener(view -> {
                if (actions != null) actions.onOpenMedia(selectedImage, false);
            });
            right.addView(thumb);
        }
        TextView value = ui.navigationText(selected.isEmpty() ? "请选择 ›" : selected + " ›", selected.isEmpty() ? ORANGE : TEXT_MAIN, 14, true);
        value.setPadding(dp(8), 0, 0, 0);
        right.addView(value);
        row.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setOnClickListener(view -> {
            if (actions != null) actions.onSelectSku();
        });
        return row;
    }

    /**
     * Builds the fixed purchase dock. Three 44x50dp tool buttons come first, and the two purchase
     * buttons share the remaining width. The tag strings set on the views let other code find them
     * with findViewWithTag.
     */
    LinearLayout buildBottomBar(JSONObject product, String section, AppData data, DetailActions actions) {
        LinearLayout bar = ui.vertical();
        bar.setTag("product_action_dock");
        bar.setBackgroundColor(Color.WHITE);
        View separator = new View(context);
        separator.setBackgroundColor(0xFFF0EAE5);
        // Math.max keeps the separator at least 1px tall even when dp(1) rounds to 0 on
        // low-density screens.
        bar.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(7), dp(8), dp(7));

        // The method references are bound here, so a null actions object throws a
        // NullPointerException while the bar is built, not on tap.
        row.addView(bottomTool("店铺", R.drawable.ic_commerce_store, "product_action_store", actions::onVisitStore),
                new LinearLayout.LayoutParams(dp(44), dp(50)));
        row.addView(bottomTool("客服", R.drawable.ic_commerce_support, "product_action_service",
                actions::onContactService), new LinearLayout.LayoutParams(dp(44), dp(50)));

        row.addView(bottomTool("购物车", R.drawable.ic_mall_nav_cart, "product_action_cart", actions::onOpenCart),
                new LinearLayout.LayoutParams(dp(44), dp(50)));

        LinearLayout purchaseActions = ui.horizontal();
        // The secondary (add-to-cart) button takes the section accent as its text colour.
        TextView secondary = purchaseButton("\u52a0\u5165\u8d2d\u7269\u8f66", "product_action_add_cart", accentColor(section));
        GradientDrawable secondaryBg = new GradientDrawable();
        secondaryBg.setColor(0xFFFFEFE5);
        // The radii are x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners. Only the left corners are rounded here, and the primary button rounds only its
        // right corners, so together the two read as one pill.
        secondaryBg.setCornerRadii(new float[]{dp(24), dp(24), 0, 0, 0, 0, dp(24), dp(24)});
        secondary.setBackground(secondaryBg);
        secondary.setOnClickListener(view -> actions.onAddToCart());

        TextView primary = purchaseButton(buyLabel(product, section), "product_action_buy", Color.WHITE);
        // The buy button's fill runs left to right through the two colours from buyGradient.
        GradientDrawable primaryBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, buyGradient(section));
        primaryBg.setCornerRadii(new float[]{0, 0, dp(24), dp(24), dp(24), dp(24), 0, 0});
        primary.setBackground(primaryBg);
        primary.setOnClickListener(view -> actions.onBuy());

        // A missing status counts as ONLINE. Any other value, for example "OFFLINE", relabels the
        // buy button, dims both buttons to half opacity and replaces both listeners with a toast.
        // This block must come after the listeners above to override them.
        if (!"ONLINE".equals(product.optString("status", "ONLINE"))) {
            primary.setText("商品已下架");
            secondary.setAlpha(.5f);
            primary.setAlpha(.5f);
            View.OnClickListener blocked = view -> Toast.makeText(context, "该商品已下架，请返回商城选择其他商品。", Toast.LENGTH_LONG).show();
            secondary.setOnClickListener(blocked);
            primary.setOnClickListener(blocked);
        }
        // Each purchase button takes weight 1 at 46dp high, so they split the purchase area
        // evenly.
        purchaseActions.addView(secondary, new LinearLayout.LayoutParams(0, dp(46), 1));
        purchaseActions.addView(primary, new LinearLayout.LayoutParams(0, dp(46), 1));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        buttonParams.leftMargin = dp(6);
        row.addView(purchaseActions, buttonParams);
        bar.addView(row);
        return bar;
    }

    private View bottomTool(String text, int iconRes, String tag, Runnable action) {
        LinearLayout tool = ui.vertical();
        tool.setGravity(Gravity.CENTER);
        tool.setTag(tag);
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tool.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView label = ui.plainText(text, TEXT_BODY, 10.5f, false);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dp(3);
        tool.addView(label, labelParams);
        tool.setContentDescription(text);
        tool.setFocusable(true);
        tool.setOnClickListener(view -> action.run());
        return tool;
    }

    /**
     * A single-line centred label with at least 46dp of height. On API 26 and later, the platform
     * autosize shrinks the text from 13sp down to 10sp in 1sp steps to fit the width.
     */
    private TextView purchaseButton(String label, String tag, int textColor) {
        TextView button = ui.plainText(label, textColor, 13f, true);
        button.setTag(tag);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setSingleLine(true);
        button.setHorizontallyScrolling(false);
        button.setPadding(dp(4), 0, dp(4), 0);
        button.setMinHeight(dp(46));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            button.setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        } else {
            // Before API 26 there is no autosize, so each layout measures the text at 13 sp and
            // shrinks it in proportion to the overflow, never below 10 sp. Measuring with a copy of
            // the paint leaves the size alone, so a layout that gives the same size asks for no
            // other. Example: 100 px available and 130 px of text gives 13 × 100 / 130 = 10 sp.
            button.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                android.text.TextPaint base = new android.text.TextPaint(button.getPaint());
                base.setTextSize(android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, 13f, button.getResources().getDisplayMetrics()));
                float available = right - left - button.getPaddingLeft() - button.getPaddingRight();
                float width = base.measureText(button.getText().toString());
                button.setTextSize(available > 0 && width > available ? Math.max(10f, 13f * available / width) : 13f);
            });
        }
        return button;
    }

    /**
     * The back arrow and its label sit in one wrapper. Both the arrow and the wrapper call onBack,
     * so a tap anywhere in the wrapper goes back. The wrapper's weight 1 pushes the share button
     * to the right end.
     */
    private LinearLayout buildTopBar(DetailActions actions) {
        LinearLayout bar = ui.horizontal();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(10), dp(12), dp(10));
        bar.setBackgroundColor(Color.WHITE);
        LinearLayout back = ui.horizontal();
        back.setGravity(Gravity.CENTER_VERTICAL);
        back.setPadding(dp(4), dp(4), dp(8), dp(4));
        back.addView(AppNavigation.back(context, ui, view -> {
            if (actions != null) actions.onBack();
        }), new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView backText = ui.text("返回商城", TEXT_MAIN, 16, true);
        backText.setPadding(dp(4), 0, 0, 0);
        back.addView(backText);
        back.setOnClickListener(view -> {
            if (actions != null) actions.onBack();
        });
        bar.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // 分享按钮
        FrameLayout share = new FrameLayout(context);
        // The share button is a 40dp square with a centred 22x18dp icon. The SRC_IN tint keeps the
        // icon's shape and paints it ORANGE.
        int shareSize = dp(40);
        share.setBackgroundResource(R.drawable.bg_mall_share_btn);
        share.setClickable(true);
        share.setFocusable(true);
        ImageView shareIcon = new ImageView(context);
        shareIcon.setImageResource(R.drawable.ic_mall_share);
        shareIcon.setColorFilter(ORANGE, PorterDuff.Mode.SRC_IN);
        share.addView(shareIcon, new FrameLayout.LayoutParams(dp(22), dp(18), Gravity.CENTER));
        bindSharePress(share, shareIcon);
        share.setOnClickListener(view -> {
            if (actions != null) actions.onShare();
        });
        bar.addView(share, new LinearLayout.LayoutParams(shareSize, shareSize));
        return bar;
    }

    /**
     * Sets the ORANGE tint again, so this method gives the same icon look even when called on its
     * own, then attaches MotionKit press scaling and press colour to the share container.
     */
    private void bindSharePress(FrameLayout share, ImageView icon) {
        icon.setColorFilter(ORANGE, PorterDuff.Mode.SRC_IN);
        MotionKit.attachPress(share, .96f);
        MotionKit.pressColor(share, 22, 0x18E1251B);
    }

    /**
     * The section picks the vertical background gradient, the badge text colour and the price
     * colour. The price text comes from AppData.productPriceLabelForSection for that section.
     */
    private LinearLayout buildPriceCard(JSONObject product, String section, AppData data, JSONObject reviewStats) {
        LinearLayout card = ui.vertical();
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, priceCardGradient(section));
        background.setCornerRadius(dp(0));
        card.setBackground(background);
        TextView thematic = ui.text(sectionBadge(section), Color.WHITE, 11, true);
        thematic.setPadding(dp(8), dp(4), dp(8), dp(4));
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setCornerRadius(dp(10));
        badgeBg.setColor(Color.argb(180, 255, 255, 255));
        thematic.setTextColor(accentColor(section));
        thematic.setBackground(badgeBg);
        card.addView(thematic);
        TextView price = ui.text(data.productPriceLabelForSection(product, section), accentColor(section), 30, true);
        price.setPadding(0, dp(6), 0, 0);
        card.addView(price);
        LinearLayout tags = ui.horizontal();
        tags.setPadding(0, dp(6), 0, 0);
        // stock defaults to -1, so the stock chip appears only when the key is present; a stock of
        // 0 still shows 库存 0.
        int stock = product.optInt("stock", -1);
        if (stock >= 0) tags.addView(metaChip("库存 " + stock));
        // The three review chips appear only when total is above 0. avgRating defaults to 5 and
        // prints as a double, so 4.8 shows ★ 4.8 分 and a missing value shows ★ 5.0 分.
        if (reviewStats != null && reviewStats.optInt("total", 0) > 0) {
            tags.addView(metaChip("★ " + reviewStats.optDouble("avgRating", 5) + " 分"), chipMargin());
            tags.addView(metaChip(reviewStats.optInt("total", 0) + " 条评价"), chipMargin());
            tags.addView(metaChip(reviewStats.optInt("goodRate", 0) + "% 好评"), chipMargin());
        }
        card.addView(tags);
        return card;
    }

    /**
     * A missing name shows "--". The attribute line joins tags and spec; for example, tags 新品 with
     * no spec gives 新品 · 标准规格, and no tags gives just the spec.
     */
    private LinearLayout buildTitleBlock(JSONObject product, String section) {
        LinearLayout titleBlock = ui.vertical();
        titleBlock.setPadding(dp(14), dp(10), dp(14), dp(10));
        titleBlock.setBackgroundColor(Color.WHITE);
        TextView title = ui.text(product.optString("name", "--"), TEXT_MAIN, 18, true);
        title.setLineSpacing(dp(4), 1.08f);
        titleBlock.addView(title);
        String tags = displayValue(product, "tags", "");
        String spec = displayValue(product, "spec", "标准规格");
        String attrs = tags.isEmpty() ? spec : tags + " · " + spec;
        TextView specLabel = ui.text(attrs, TEXT_SUB, 13, false);
        specLabel.setPadding(0, dp(6), 0, 0);
        titleBlock.addView(specLabel);

        LinearLayout chips = ui.horizontal();
        chips.setPadding(0, dp(8), 0, 0);
        // The section chip is always first. The rebate and delivery chips follow with a 6dp left
        // margin.
        chips.addView(tagChip(sectionTag(section), accentColor(section)));
        if (product.optBoolean("rebateEnabled", false)) {
            chips.addView(tagChip("全额返", RED), chipMargin());
        }
        // This checks deliveryMode without a fallback, so the delivery chip appears only when a
        // mode is actually present. It does not show the default label that deliveryLabel(product)
        // would supply.
        String delivery = displayValue(product, "deliveryMode", "");
        if (!delivery.isEmpty()) {
            chips.addView(tagChip(deliveryLabel(product), ORANGE), chipMargin());
        }
        titleBlock.addView(chips);
        return titleBlock;
    }

    /**
     * Shows at most four serviceGuarantees, each passed through deliveryLabel, with empty entries
     * skipped. Every cell has weight 1, so six labels with one empty among the first four give
     * three equal cells. A tap anywhere on the row calls onContactService.
     */
    private LinearLayout buildServiceRow(JSONObject product, DetailActions actions) {
        JSONArray labels = product.optJSONArray("serviceGuarantees");
        if (labels == null || labels.length() == 0) return null;
        LinearLayout row = ui.horizontal();
        row.setPadding(dp(10), dp(14), dp(10), dp(14));
        row.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFFFDF9, 0xFFFFF9F0}));
        row.setLayoutParams(fullWidth());
        int count = Math.min(4, labels.length());
        for (int index = 0; index < count; index++) {
            String label = deliveryLabel(labels.optString(index, ""));
            if (label.isEmpty()) continue;
            row.addView(serviceCell(label), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        row.setOnClickListener(view -> {
            if (actions != null) actions.onContactService();
        });
        return row;
    }

    /**
     * Returns null without openGroups. Shows at most three groups, skipping non-object entries.
     * The 发起拼团 link opens the group sheet.
     */
    private LinearLayout buildOpenGroupsSection(JSONObject detail, DetailActions actions) {
        JSONArray groups = detail.optJSONArray("openGroups");
        if (groups == null || groups.length() == 0) return null;
        LinearLayout section = ui.vertical();
        section.setBackgroundColor(Color.WHITE);
        section.setPadding(dp(14), dp(10), dp(14), dp(10));
        section.setLayoutParams(fullWidth());
        LinearLayout top = ui.horizontal();
        top.addView(ui.text("进行中的拼团", TEXT_MAIN, 16, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView cta = ui.navigationText("发起拼团 ›", ORANGE, 13, true);
        cta.setOnClickListener(view -> {
            if (actions != null) actions.onOpenGroupSheet();
        });
        top.addView(cta);
        section.addView(top, fullWidth());
        int maxShow = Math.min(3, groups.length());
        for (int index = 0; index < maxShow; index++) {
            JSONObject group = groups.optJSONObject(index);
            if (group == null) continue;
            LinearLayout row = ui.horizontal();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(8), 0, 0);
            String groupNo = group.optString("groupNo", "");
            // Missing sizes default to 1 current and 3 required, so an entry with only groupNo
            // "G1" reads G1 · 1/3 人.
            int cur = group.optInt("currentSize", 1), required = group.optInt("requiredSize", 3);
            row.addView(ui.text(groupNo + " · " + cur + "/" + required + " 人", TEXT_BODY, 13, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView join = ui.text("参团", ORANGE, 13, true);
            join.setGravity(Gravity.CENTER);
            join.setIncludeFontPadding(false);
            join.setSingleLine(true);
            join.setPadding(dp(6), dp(6), dp(6), dp(6));
            GradientDrawable joinBg = new GradientDrawable();
            joinBg.setCornerRadius(dp(14));
            joinBg.setColor(PINK_SOFT);
            joinBg.setStroke(dp(1), ORANGE);
            join.setBackground(joinBg);
            // groupNo is a fresh local on each pass, so each join button passes its own row's
            // group number.
            join.setOnClickListener(view -> {
                if (actions != null) actions.onJoinGroup(groupNo);
            });
            LinearLayout.LayoutParams joinParams = new LinearLayout.LayoutParams(dp(68), dp(34));
            joinParams.leftMargin = dp(8);
            row.addView(join, joinParams);
            section.addView(row, fullWidth());
        }
        return section;
    }

    /**
     * total comes from reviewStats and counts all reviews. The list itself comes from filtering
     * detail.reviews.
     */
    private LinearLayout buildReviewSection(JSONObject detail, String reviewFilter, CoverBuilder images, DetailActions actions) {
        LinearLayout review = ui.vertical();
        review.setBackgroundColor(Color.WHITE);
        review.setPadding(dp(12), dp(12), dp(12), dp(12));
        review.setLayoutParams(fullWidth());
        JSONObject stats = detail.optJSONObject("reviewStats");
        int total = stats != null ? stats.optInt("total", 0) : 0;
        LinearLayout top = ui.horizontal();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(ui.text("买家评价", TEXT_MAIN, 17, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The view-all link and the stats panel both need total above 0.
        if (total > 0) {
            TextView all = ui.navigationText("查看全部(" + total + ") ›", ORANGE, 13, false);
            all.setOnClickListener(view -> {
                if (actions != null) actions.onViewAllReviews();
            });
            top.addView(all);
        }
        review.addView(top, fullWidth());
        if (stats != null && stats.optInt("total", 0) > 0) {
            review.addView(buildReviewStatsPanel(detail), fullWidthTop(12));
        }
        JSONArray all = detail.optJSONArray("reviews");
        JSONArray filtered = filterReviews(all, reviewFilter);
        // When the filter leaves nothing, only the empty message is shown and the filter chips are
        // not drawn.
        if (filtered.length() == 0) {
            review.addView(ui.text("暂无符合条件的评价", TEXT_SUB, 14, false), topMargin(12));
        } else {
            // filter chips
            LinearLayout filterRow = ui.horizontal();
            filterRow.setPadding(0, dp(8), 0, 0);
            // Each chip is active only when reviewFilter equals its exact upper-case string. The
            // image and video chips appear only when their stats counts are positive.
            filterRow.addView(reviewFilterChip("全部", "ALL".equals(reviewFilter), view -> {
                if (actions != null) actions.onReviewFilterChange("ALL");
            }));
            if (stats != null && stats.optInt("withImage", 0) > 0) {
                filterRow.addView(reviewFilterChip("有图(" + stats.optInt("withImage", 0) + ")", "IMAGE".equals(reviewFilter), view -> {
                    if (actions != null) actions.onReviewFilterChange("IMAGE");
                }), chipMargin());
            }
            if (stats != null && stats.optInt("withVideo", 0) > 0) {
                filterRow.addView(reviewFilterChip("有视频(" + stats.optInt("withVideo", 0) + ")", "VIDEO".equals(reviewFilter), view -> {
                    if (actions != null) actions.onReviewFilterChange("VIDEO");
                }), chipMargin());
            }
            review.addView(filterRow, fullWidthTop(8));

            // Shows at most five cards. A divider goes before every card after the first, and only
            // the first card gets the 10dp top margin, since the divider already provides the gap.
            int max = Math.min(5, filtered.length());
            for (int index = 0; index < max; index++) {
                JSONObject item = filtered.optJSONObject(index);
                if (item == null) continue;
                if (index > 0) review.addView(divider(), fullWidthTop(10));
                review.addView(buildReviewCard(item, images, actions), fullWidthTop(index == 0 ? 10 : 0));
            }
            // Compares the overall stats total with the number shown. Example: total 12 with 5
            // cards shown gives 已展示 5 条，共 12 条评价.
            if (total > max) {
                TextView hint = ui.text("— 已展示 " + max + " 条，共 " + total + " 条评价 —", TEXT_SUB, 12, false);
                hint.setGravity(Gravity.CENTER);
                hint.setPadding(0, dp(12), 0, 0);
                review.addView(hint, fullWidth());
            }
        }
        return review;
    }

    /**
     * Reads reviewStats again and falls back to an empty object, so every value below takes its
     * default when stats are missing.
     */
    private LinearLayout buildReviewStatsPanel(JSONObject detail) {
        JSONObject stats = detail.optJSONObject("reviewStats");
        if (stats == null) stats = new JSONObject();
        LinearLayout panel = ui.horizontal();
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(dp(12), dp(12), dp(12), dp(12));
        panel.setLayoutParams(fullWidth());
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(8));
        bg.setColor(0xFFFFF8FA);
        panel.setBackground(bg);

        double avg = stats.optDouble("avgRating", 5.0);
        int goodRate = stats.optInt("goodRate", 0);
        int midRate = stats.optInt("neutralRate", 0);
        int badRate = stats.optInt("badRate", 0);
        int total = stats.optInt("total", 0);

        // 左侧：大分 + 星级
        LinearLayout left = ui.vertical();
        left.setGravity(Gravity.CENTER_HORIZONTAL);
        // The score shows one decimal place. The stars round it to the nearest whole number, so
        // 4.5 gives five filled stars and 4.4 gives four.
        left.addView(ui.text(String.format("%.1f", avg), ORANGE, 38, true));
        LinearLayout starsRow = buildStars((int)Math.round(avg));
        left.addView(starsRow, topMargin(4));
        left.addView(ui.text("综合", TEXT_SUB, 11, false), topMargin(2));
        panel.addView(left, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 分割线
        View divider = new View(context);
        divider.setBackgroundColor(0xFFF0DCE1);
        // The divider is at least 1px wide and 64dp tall, with 10dp of space on each side.
        LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(Math.max(1, dp(1)), dp(64));
        divParams.leftMargin = dp(10);
        divParams.rightMargin = dp(10);
        panel.addView(divider, divParams);

        // 右侧：三条比例条 + 一句话总结 + 印象标签
        LinearLayout rightCol = ui.vertical();
        rightCol.addView(reviewRateBar("好评", goodRate, ORANGE), fullWidth());
        rightCol.addView(reviewRateBar("中评", midRate, 0xFFFFB450), fullWidthTop(6));
        rightCol.addView(reviewRateBar("差评", badRate, 0xFFC8C8C8), fullWidthTop(6));
        TextView summary = ui.text(goodRate + "% 好评 · " + total + " 条评价", TEXT_BODY, 13, false);
        summary.setPadding(0, dp(8), 0, 0);
        rightCol.addView(summary, fullWidth());

        // 印象标签（可左右滚动）
        android.widget.HorizontalScrollView impressionScroll = new android.widget.HorizontalScrollView(context);
        impressionScroll.setHorizontalScrollBarEnabled(false);
        impressionScroll.setPadding(0, dp(8), 0, 0);
        impressionScroll.setFillViewport(true);
        JSONArray impressions = detail.optJSONArray("impressionTags");
        if (impressions != null && impressions.length() > 0) {
            LinearLayout impressionRow = ui.horizontal();
            impressionRow.setGravity(Gravity.CENTER_VERTICAL);
            for (int impressionIndex = 0; impressionIndex < impressions.length(); impressionIndex++) {
                String tag = impressions.optString(impressionIndex, "");
                if (!tag.isEmpty()) impressionRow.addView(impressionTag(tag), tagMargin(impressionIndex == 0 ? 0 : 6));
            }
            impressionScroll.addView(impressionRow, new android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rightCol.addView(impressionScroll, fullWidth());
        }

        panel.addView(rightCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return panel;
    }

    /**
     * A 36dp label, a weighted track with a fill bar, and a right-aligned percentage. The rate is
     * clamped to 0–100 for the bar width but printed as given.
     */
    private LinearLayout reviewRateBar(String label, int rate, int color) {
        LinearLayout row = ui.horizontal();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutParams(fullWidth());
        TextView tag = ui.text(label, TEXT_SUB, 12, false);
        tag.setLayoutParams(new LinearLayout.LayoutParams(dp(36), ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(tag);
        // 进度条：底色 + 经计算的前景色
        FrameLayout track = new FrameLayout(context);
        GradientDrawable trackBg = new GradientDrawable();
        trackBg.setCornerRadius(dp(3));
        trackBg.setColor(0xFFEBEBEB);
        track.setBackground(trackBg);
        View fill = new View(context);
        GradientDrawable fillBg = new GradientDrawable();
        fillBg.setCornerRadius(dp(3));
        fillBg.setColor(color);
        fill.setBackground(fillBg);
        int safeRate = Math.min(100, Math.max(0, rate));
        track.addView(fill, new FrameLayout.LayoutParams(0, dp(8), Gravity.START | Gravity.CENTER_VERTICAL));
        // The track has no width until it is laid out, so the fill width is set in a posted
        // runnable. Example: a 200px track at rate 37 gives 74px, and rate 0 still gives dp(4) so
        // a sliver shows. The runnable runs once; if the width is still 0 the fill stays empty,
        // and later size changes are not tracked.
        track.post(() -> {
            int width = track.getWidth();
            if (width > 0) {
                FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) fill.getLayoutParams();
                layout.width = Math.max(dp(4), width * safeRate / 100);
                fill.setLayoutParams(layout);
            }
        });
        row.addView(track, new LinearLayout.LayoutParams(0, dp(8), 1));
        TextView pct = ui.text(rate + "%", TEXT_SUB, 12, false);
        pct.setPadding(dp(8), 0, 0, 0);
        pct.setMinWidth(dp(36));
        pct.setGravity(Gravity.END);
        row.addView(pct);
        return row;
    }

    private TextView impressionTag(String text) {
        TextView tag = ui.text(text, TEXT_BODY, 12, false);
        tag.setGravity(Gravity.CENTER);
        tag.setPadding(dp(10), dp(6), dp(10), dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(4));
        bg.setColor(0xFFF5F5F5);
        tag.setBackground(bg);
        return tag;
    }

    private LinearLayout.LayoutParams tagMargin(int leftDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(leftDp);
        return params;
    }

    /**
     * The spec and delivery rows are always present. The after-sale, reward and rebate rows are
     * added only when their fields are set. Every row, including the last, is followed by a
     * divider.
     */
    private LinearLayout buildSpecSection(JSONObject product) {
        LinearLayout section = ui.vertical();
        section.setBackgroundColor(Color.WHITE);
        section.setPadding(dp(14), dp(10), dp(14), dp(10));
        section.addView(ui.text("规格参数", TEXT_MAIN, 16, true));
        LinearLayout table = ui.vertical();
        table.setPadding(0, dp(8), 0, 0);
        addSpecRow(table, "商品规格", displayValue(product, "spec", "标准规格"));
        addSpecRow(table, "配送方式", deliveryLabel(product));
        String afterSale = displayValue(product, "afterSaleRule", "");
        if (!afterSale.isEmpty()) addSpecRow(table, "售后说明", afterSale);
        if (product.optLong("rewardEquity", 0) > 0) {
            addSpecRow(table, "购买奖励", "预计 +" + product.optLong("rewardEquity", 0) + " 贡献值；按订单实付毛利及售后结算");
        }
        if (product.optBoolean("rebateEnabled", false)) {
            addSpecRow(table, "返现活动", "支持任务返现，详见商品详情");
        }
        section.addView(table);
        return section;
    }

    /**
     * The label column is fixed at 76dp, and the value wraps within the remaining width.
     */
    private void addSpecRow(LinearLayout parent, String label, String value) {
        LinearLayout row = ui.horizontal();
        row.setPadding(0, dp(6), 0, dp(6));
        TextView title = ui.text(label, TEXT_SUB, 13, false);
        title.setLayoutParams(new LinearLayout.LayoutParams(dp(76), ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(title);
        TextView content = ui.text(value, TEXT_BODY, 14, false);
        content.setLineSpacing(dp(2), 1.04f);
        row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        parent.addView(row);
        parent.addView(divider());
    }

    /**
     * A null filter means ALL, and the comparison ignores case. IMAGE keeps reviews whose
     * imageUrls parse to a non-empty JSON array; VIDEO keeps those with a non-empty videoUrl that
     * is not "null"; any other value keeps every object entry. Results go into a new array, so the
     * input array is not changed.
     */
    private JSONArray filterReviews(JSONArray all, String filter) {
        JSONArray out = new JSONArray();
        if (all == null) return out;
        String active = filter == null ? "ALL" : filter.toUpperCase();
        for (int index = 0; index < all.length(); index++) {
            JSONObject item = all.optJSONObject(index);
            if (item == null) continue;
            if ("IMAGE".equals(active)) {
                if (parseImages(item.optString("imageUrls", "")).length() == 0) continue;
            } else if ("VIDEO".equals(active)) {
                String video = item.optString("videoUrl", "");
                if (video.isEmpty() || "null".equalsIgnoreCase(video)) continue;
            }
            out.put(item);
        }
        return out;
    }

    /**
     * Package-visible entry point that lets a review sheet build the same card as the page.
     */
    LinearLayout buildReviewCardForSheet(JSONObject item, CoverBuilder images, DetailActions actions) {
        return buildReviewCard(item, images, actions);
    }

    /**
     * Builds a header (avatar, nickname, stars, date), then an optional purchased-spec line, body
     * text, video frame and a horizontal row of images.
     */
    private LinearLayout buildReviewCard(JSONObject item, CoverBuilder images, DetailActions actions) {
        LinearLayout row = ui.vertical();
        row.setLayoutParams(fullWidth());
        row.setPadding(0, 0, 0, dp(4));

        // 头部：头像 + 昵称 + 星级 + 时间
        LinearLayout header = ui.horizontal();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutParams(fullWidth());
        // 头像（用昵称首字母色块）
        FrameLayout avatar = new FrameLayout(context);
        GradientDrawable avRound = new GradientDrawable();
        avRound.setShape(GradientDrawable.OVAL);
        avRound.setColor(PINK_SOFT);
        avatar.setBackground(avRound);
        // The default applies only when the key is missing; an empty nickname is shown as is, and
        // its avatar falls back to 用.
        String nick = item.optString("userNickname", "匿名用户");
        String firstChar = nick.isEmpty() ? "用" : nick.substring(0, 1);
        TextView avText = ui.text(firstChar, ORANGE, 14, true);
        avText.setGravity(Gravity.CENTER);
        avatar.addView(avText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        header.addView(avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
        // 昵称 + 星级 + 时间
        LinearLayout right = ui.vertical();
        right.setPadding(dp(10), 0, 0, 0);
        right.addView(ui.text(nick, TEXT_BODY, 14, true));
        LinearLayout starInfo = ui.horizontal();
        starInfo.setGravity(Gravity.CENTER_VERTICAL);
        starInfo.setPadding(0, dp(4), 0, 0);
        // A missing rating shows five stars. buildStars fills stars up to the value, so ratings
        // above 5 show all five filled and ratings below 1 show none.
        int rating = item.optInt("rating", 5);
        starInfo.addView(buildStars(rating));
        String date = formatReviewDate(item.optString("createdAt", ""));
        if (!date.isEmpty()) {
            TextView dateText = ui.text(date, TEXT_SUB, 12, false);
            dateText.setPadding(dp(8), 0, 0, 0);
            starInfo.addView(dateText);
        }
        right.addView(starInfo);
        header.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(header, fullWidth());

        // 规格信息（淡灰）
        String spec = item.optString("specLabel", "");
        if (!spec.isEmpty()) {
            TextView specText = ui.text("已购 " + spec, TEXT_SUB, 13, false);
            specText.setPadding(0, dp(6), 0, 0);
            row.addView(specText, fullWidth());
        }

        // 评价正文
        String content = item.optString("content", "");
        if (!content.isEmpty()) {
            TextView contentText = ui.text(content, TEXT_BODY, 15, false);
            contentText.setLineSpacing(dp(4), 1.12f);
            contentText.setPadding(0, dp(8), 0, 0);
            row.addView(contentText, fullWidth());
        }

        // 视频
        String video = item.optString("videoUrl", "");
        if (!video.isEmpty() && !"null".equals(video)) {
            LinearLayout videoRow = ui.horizontal();
            videoRow.setGravity(Gravity.CENTER_VERTICAL);
            videoRow.setPadding(0, dp(8), 0, 0);
            videoRow.addView(images.imageUrl(video, 120));
            TextView play = ui.text("▶ 视频评价", Color.WHITE, 11, true);
            play.setPadding(dp(8), dp(4), dp(8), dp(4));
            GradientDrawable pillBg = new GradientDrawable();
            pillBg.setCornerRadius(dp(12));
            pillBg.setColor(Color.argb(160, 0, 0, 0));
            play.setBackground(pillBg);
            // The frame stacks the image view for the video URL with a centred 视频评价 pill. A tap
            // opens the URL with the video flag set.
            android.widget.FrameLayout videoFrame = new android.widget.FrameLayout(context);
            videoFrame.addView(images.imageUrl(video, 120));
            videoFrame.addView(play, frameGravity(Gravity.CENTER));
            videoFrame.setOnClickListener(view -> {
                if (actions != null) actions.onOpenMedia(video, true);
            });
            row.addView(videoFrame, fullWidthTop(8));
        }

        // 图片
        JSONArray imgs = parseImages(item.optString("imageUrls", ""));
        if (imgs.length() > 0) {
            android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(context);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.setLayoutParams(fullWidthTop(8));
            LinearLayout imgRow = ui.horizontal();
            for (int index = 0; index < imgs.length(); index++) {
                String url = imgs.optString(index, "");
                if (url.isEmpty()) continue;
                View img = images.imageUrl(url, 88);
                img.setOnClickListener(view -> {
                    if (actions != null) actions.onOpenMedia(url, false);
                });
                imgRow.addView(img, imgMargin(index));
            }
            scroll.addView(imgRow);
            row.addView(scroll, fullWidthTop(8));
        }
        return row;
    }

    /**
     * Without any detailBlocks, only the placeholder is shown. IMAGE blocks are left to
     * buildDetailLongImages. rendered counts the drawn cards so that only cards after the first
     * get an 8dp gap, and the placeholder appears when every block was skipped.
     */
    private LinearLayout buildDetailBlocks(JSONObject product, String section, CoverBuilder images, DetailActions actions) {
        LinearLayout detail = ui.vertical();
        detail.setBackgroundColor(Color.WHITE);
        detail.setPadding(dp(14), dp(12), dp(14), dp(12));
        TextView title = ui.text("商品详情", TEXT_MAIN, 17, true);
        title.setGravity(Gravity.CENTER);
        detail.addView(title);

        JSONArray blocks = product.optJSONArray("detailBlocks");
        if (blocks == null || blocks.length() == 0) {
            detail.addView(ui.text("更多详情敬请期待", TEXT_SUB, 14, false), topMargin(10));
            return detail;
        }
        int rendered = 0;
        for (int index = 0; index < blocks.length(); index++) {
            JSONObject block = blocks.optJSONObject(index);
            // The block type is read from blockType, then block_type, and defaults to INTRO, so a
            // block with neither key is drawn as a text card.
            if (block == null || "IMAGE".equalsIgnoreCase(block.optString("blockType", block.optString("block_type", "INTRO")))) continue;
            LinearLayout card = ui.vertical();
            card.setPadding(dp(12), dp(10), dp(12), dp(10));
            card.setBackground(blockBg(section));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (rendered++ > 0) params.topMargin = dp(8);
            String blockTitle = displayValue(block, "title", "详情");
            card.addView(ui.text(blockTitle, accentColor(section), 15, true));
            String content = displayValue(block, "content", "");
            appendDetailText(card, content);
            detail.addView(card, params);
        }
        if (rendered == 0) detail.addView(ui.text("更多详情敬请期待", TEXT_SUB, 14, false), topMargin(10));
        return detail;
    }

    /**
     * Splits on LF or CRLF, trims each line and skips blank ones. Example: "a\r\n\r\nb" gives
     * paragraph a with an 8dp top margin and b with 6dp, because the margin depends on the raw
     * split index.
     */
    private void appendDetailText(LinearLayout parent, String content) {
        if (content == null || content.trim().isEmpty()) return;
        String[] parts = content.split("\\r?\\n");
        for (int index = 0; index < parts.length; index++) {
            String text = parts[index].trim();
            if (text.isEmpty()) continue;
            TextView paragraph = ui.text(text, TEXT_BODY, 14, false);
            paragraph.setLineSpacing(dp(3), 1f);
            parent.addView(paragraph, topMargin(index == 0 ? 8 : 6));
        }
    }

    /**
     * Collects long-image URLs in priority order: IMAGE detail blocks first; if there are none,
     * non-VIDEO media items; if still none, galleryImages. Returns null when all three yield
     * nothing, and buildPage then leaves the section out.
     */
    private LinearLayout buildDetailLongImages(JSONObject product, CoverBuilder images, DetailActions actions) {
        JSONArray media = product.optJSONArray("media");
        java.util.ArrayList<String> imageUrls = new java.util.ArrayList<>();
        JSONArray blocks = product.optJSONArray("detailBlocks");
        if (blocks != null) {
            for (int index = 0; index < blocks.length(); index++) {
                JSONObject block = blocks.optJSONObject(index);
                // Here block_type has no default, so a block with neither type key reads as an
                // empty string and is not taken as an image.
                if (block == null || !"IMAGE".equalsIgnoreCase(block.optString("blockType", block.optString("block_type")))) continue;
                String url = block.optString("imageUrl", block.optString("image_url", ""));
                if (!url.isEmpty() && !"null".equalsIgnoreCase(url)) imageUrls.add(url);
            }
        }
        if (imageUrls.isEmpty() && media != null) {
            for (int index = 0; index < media.length(); index++) {
                JSONObject item = media.optJSONObject(index);
                // A media item with no type counts as IMAGE, so only items explicitly typed VIDEO
                // are left out.
                if (item == null || "VIDEO".equalsIgnoreCase(item.optString("mediaType", item.optString("media_type", "IMAGE")))) continue;
                String url = item.optString("url", "");
                if (!url.isEmpty() && !"null".equalsIgnoreCase(url)) imageUrls.add(url);
            }
        }
        if (imageUrls.isEmpty()) {
            JSONArray gallery = product.optJSONArray("galleryImages");
            if (gallery != null) for (int index = 0; index < gallery.length(); index++) {
                String url = gallery.optString(index, "");
                if (!url.isEmpty()) imageUrls.add(url);
            }
        }
        if (imageUrls.isEmpty()) return null;
        LinearLayout section = ui.vertical();
        section.setBackgroundColor(Color.WHITE);
        section.setPadding(0, dp(8), 0, dp(4));
        TextView title = ui.text("图文详情", TEXT_MAIN, 16, true);
        title.setGravity(Gravity.CENTER);
        title.setPadding(dp(14), dp(4), dp(14), dp(10));
        section.addView(title);
        for (int index = 0; index < imageUrls.size(); index++) {
            String url = imageUrls.get(index);
            // A null view from the builder is skipped. Each kept image is full width, separated by
            // a 2dp gap, and opens that URL as a still image.
            View image = images.detailLongImage(url);
            if (image == null) continue;
            image.setOnClickListener(view -> {
                if (actions != null) actions.onOpenMedia(url, false);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (index > 0) params.topMargin = dp(2);
            section.addView(image, params);
        }
        return section;
    }

    /**
     * Always draws five stars; index 1 to 5 is filled in ORANGE when it is at or below the rating.
     */
    private LinearLayout buildStars(int rating) {
        LinearLayout row = ui.horizontal();
        for (int index = 1; index <= 5; index++) {
            row.addView(ui.text(index <= rating ? "★" : "☆", index <= rating ? ORANGE : 0xFFDCDCDC, 13, false));
        }
        return row;
    }

    /**
     * The first matching keyword wins, so order matters. 正品保障 matches 正品 before 保障, 极速发货 gets the
     * shipping icon, and 退货包邮 gets the return icon. Labels that match nothing get the authentic
     * icon.
     */
    private int serviceIconRes(String label) {
        if (label.contains("正品")) return R.drawable.ic_detail_svc_authentic;
        if (label.contains("发货") || label.contains("物流")) return R.drawable.ic_detail_svc_ship;
        if (label.contains("退") || label.contains("换")) return R.drawable.ic_detail_svc_return;
        if (label.contains("保障")) return R.drawable.ic_detail_svc_authentic;
        if (label.contains("客服") || label.contains("服务")) return R.drawable.ic_detail_svc_service;
        return R.drawable.ic_detail_svc_authentic;
    }

    /**
     * A 48dp rounded icon tile with a slight elevation, and a centred label of up to two lines
     * below it.
     */
    private LinearLayout serviceCell(String label) {
        LinearLayout cell = ui.vertical();
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        int icon = dp(48);
        FrameLayout iconWrap = new FrameLayout(context);
        GradientDrawable iconBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.WHITE, 0xFFFFF6E6});
        iconBg.setCornerRadius(dp(16));
        iconBg.setStroke(dp(1), 0xFFF2E0C5);
        iconWrap.setBackground(iconBg);
        iconWrap.setElevation(dp(1));

        ImageView iconView = new ImageView(context);
        iconView.setImageResource(serviceIconRes(label));
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setPadding(dp(3), dp(3), dp(3), dp(3));
        iconView.setContentDescription(label);
        iconWrap.addView(iconView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cell.addView(iconWrap, new LinearLayout.LayoutParams(icon, icon));
        TextView labelView = ui.text(label, 0xFF654B31, 11, true);
        labelView.setGravity(Gravity.CENTER);
        labelView.setMaxLines(2);
        cell.addView(labelView, topMargin(8));
        return cell;
    }

    /**
     * An active chip is bold and accent-coloured with a PINK_SOFT fill and ORANGE border; an
     * inactive chip is grey. A null action leaves the chip without a click listener.
     */
    private TextView reviewFilterChip(String text, boolean active, View.OnClickListener action) {
        TextView chip = ui.text(text, active ? ORANGE : TEXT_SUB, 12, active);
        chip.setPadding(dp(10), dp(6), dp(10), dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        if (active) {
            bg.setColor(PINK_SOFT);
            bg.setStroke(dp(1), ORANGE);
        } else {
            bg.setColor(0xFFF5F5F5);
        }
        chip.setBackground(bg);
        if (action != null) chip.setOnClickListener(action);
        return chip;
    }


    /**
     * Returns an empty string for null, empty or "null" input, so the card then shows no date.
     * Otherwise a timestamp of ten or more characters keeps only its leading date portion, and
     * shorter strings come back unchanged.
     */
    private String formatReviewDate(String iso) {
        if (iso == null || iso.isEmpty() || "null".equals(iso)) return "";
        // 取时间字符串的日期部分
        return iso.length() >= 10 ? iso.substring(0, 10) : iso;
    }

    private TextView metaChip(String text) {
        TextView chip = ui.text(text, TEXT_SUB, 12, false);
        chip.setPadding(dp(6), dp(2), dp(6), dp(2));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(8));
        bg.setColor(Color.argb(60, 255, 255, 255));
        chip.setBackground(bg);
        return chip;
    }

    /**
     * The border reuses the text colour's RGB at alpha 80, so each chip is outlined in a faint
     * version of its own colour.
     */
    private TextView tagChip(String text, int color) {
        TextView tag = ui.text(text, color, 11, true);
        tag.setPadding(dp(6), dp(3), dp(6), dp(3));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(4));
        bg.setColor(PINK_SOFT);
        bg.setStroke(dp(1), Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
        tag.setBackground(bg);
        return tag;
    }

    private View divider() {
        View line = new View(context);
        line.setBackgroundColor(0xFFF5F5F5);
        // Math.max keeps the line at least 1px tall when dp(1) rounds down.
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        return line;
    }

    private LinearLayout.LayoutParams fullWidth() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Same as margin(): full width, wrapped height and a top margin in dp.
     */
    private LinearLayout.LayoutParams fullWidthTop(int topDp) {
        LinearLayout.LayoutParams params = fullWidth();
        params.topMargin = dp(topDp);
        return params;
    }

    private View spacer(int heightDp) {
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(heightDp)));
        return view;
    }

    private LinearLayout.LayoutParams margin(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        return params;
    }

    /**
     * Unlike margin(), this keeps the view's own width, which suits text lines and the star row.
     */
    private LinearLayout.LayoutParams topMargin(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        return params;
    }

    private LinearLayout.LayoutParams chipMargin() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(6);
        return params;
    }

    /**
     * Every image is 88dp square. Only indexes above 0 get the 6dp left gap.
     */
    private LinearLayout.LayoutParams imgMargin(int index) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(88), dp(88));
        if (index > 0) p.leftMargin = dp(6);
        return p;
    }

    private android.widget.FrameLayout.LayoutParams frameGravity(int gravity) {
        android.widget.FrameLayout.LayoutParams p = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = gravity;
        return p;
    }

    /**
     * Blank or unparsable input gives an empty array, so callers can rely on length() instead of
     * handling exceptions.
     */
    private JSONArray parseImages(String statement) {
        if (statement == null || statement.trim().isEmpty()) return new JSONArray();
        try {
            return new JSONArray(statement);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * POINTS, CONTRIBUTION and SPECIAL get their own accent. GROUP and every other value,
     * including null, get ORANGE.
     */
    private int accentColor(String section) {
        if ("POINTS".equals(section)) return 0xFFFF5082;
        if ("CONTRIBUTION".equals(section)) return 0xFFB450DC;
        if ("SPECIAL".equals(section)) return RED;
        if ("GROUP".equals(section)) return ORANGE;
        return ORANGE;
    }

    /**
     * Top-to-bottom gradient pairs for the price card, picked the same way as the accent, with a
     * separate default pair for unknown sections.
     */
    private int[] priceCardGradient(String section) {
        if ("POINTS".equals(section)) return new int[]{0xFFFFF0F6, 0xFFFFE4EE};
        if ("CONTRIBUTION".equals(section)) return new int[]{0xFFF8F0FF, 0xFFF0E4FF};
        if ("SPECIAL".equals(section)) return new int[]{0xFFFFECEC, 0xFFFFDCDC};
        if ("GROUP".equals(section)) return new int[]{0xFFFFF4E8, 0xFFFFE8D2};
        return new int[]{0xFFFFF4EE, 0xFFFFE8DC};
    }

    /**
     * SPECIAL goes from RED to a second red tone; every other section goes from ORANGE to RED.
     */
    private int[] buyGradient(String section) {
        if ("SPECIAL".equals(section)) return new int[]{RED, 0xFFFF5032};
        return new int[]{ORANGE, RED};
    }

    /**
     * The string comparisons are null-safe, so a null section falls through to 现金好物.
     */
    private String sectionBadge(String section) {
        if ("POINTS".equals(section)) return "积分商城专享";
        if ("CONTRIBUTION".equals(section)) return "贡献值权益兑换";
        if ("SPECIAL".equals(section)) return "会员专享";
        if ("GROUP".equals(section)) return "拼团特惠";
        return "现金好物";
    }

    /**
     * The title chip shows the same text as the price card badge.
     */
    private String sectionTag(String section) {
        return sectionBadge(section);
    }

    /**
     * A PINK_BG card with a 10dp radius and a border in the section accent at alpha 40.
     */
    private GradientDrawable blockBg(String section) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setColor(PINK_BG);
        bg.setStroke(dp(1), Color.argb(40, Color.red(accentColor(section)), Color.green(accentColor(section)), Color.blue(accentColor(section))));
        return bg;
    }

    /**
     * GROUP always reads 发起拼团, whatever the price. Any other section with a cashPrice above 0
     * reads 立即购买; otherwise both remaining branches return 立即兑换.
     */
    private String buyLabel(JSONObject product, String section) {
        if ("GROUP".equals(section)) return "发起拼团";
        if (product.optDouble("cashPrice", 0) > 0) return "立即购买";
        if ("POINTS".equals(section)) return "立即兑换";
        return "立即兑换";
    }
}
