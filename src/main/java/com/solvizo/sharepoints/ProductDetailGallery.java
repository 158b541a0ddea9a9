/*
 * Shows a product's images and videos as a horizontally swiped pager, with a row of page dots laid
 * over its bottom edge. bind turns one of three inputs into a single JSONArray of page objects,
 * each with a mediaType and a url. It hands that array to MediaAdapter and wires a page-change
 * callback that recolours the dots. MediaAdapter builds each page from the CoverBuilder's gallery
 * image, adds a round play badge for videos, and forwards taps to the Listener. onMeasure forces
 * the height, so callers only choose the width.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProductDetailGallery extends FrameLayout {

    /**
     * Receives a tap on a page, with the page's url and whether its mediaType was VIDEO; for a
     * video this is the media url, not the cover image.
     */
    interface Listener {
        void onOpenMedia(String url, boolean video);
    }

    private final NativeDesign ui;
    private final LinearLayout dots;
    private ViewPager2 pager;
    private JSONArray pages = new JSONArray();
    /**
     * Kept so that bind can unregister the callback it added last time before it adds a new one.
     */
    private ViewPager2.OnPageChangeCallback dotsCallback;

    /**
     * The height argument only sets the initial layout params; onMeasure always replaces the
     * height spec, so the measured height comes from the width instead.
     */
    ProductDetailGallery(Context context, NativeDesign design, int height) {
        super(context);
        this.ui = design;
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        setBackgroundColor(Color.WHITE);
        pager = new ViewPager2(context);
        pager.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(pager);
        dots = new LinearLayout(context);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        dots.setGravity(Gravity.CENTER);
        LayoutParams dotsParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dotsParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        dotsParams.bottomMargin = design.dp(8f);
        dots.setPadding(design.dp(8f), design.dp(4f), design.dp(8f), design.dp(4f));
        addView(dots, dotsParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Square by width, clamped between 220dp and 480dp
        int height = width;
        // Worked case: if ui.dp(220f) were 550 and ui.dp(480f) were 1200, a 1440 px width would
        // measure 1200 high, a 400 px width 550, and a 900 px width 900.
        height = Math.max(ui.dp(220f), Math.min(height, ui.dp(480f)));
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Pages come from media if it has entries, otherwise from imageUrls, and only if both give
     * nothing from product's imageUrl. Each call rebuilds the page list, adapter, callback and
     * dots from scratch.
     */
    void bind(JSONArray media, JSONArray imageUrls, JSONObject product, MallDetailUi.CoverBuilder covers, Listener listener) {
        pages = new JSONArray();
        // Non-null media objects are taken as they are. If media has entries but none of them are
        // objects, imageUrls is skipped because of the else, and the product fallback applies.
        if (media != null && media.length() > 0) {
            for (int i = 0; i < media.length(); i++) {
                JSONObject item = media.optJSONObject(i);
                if (item != null) pages.put(item);
            }
        } else if (imageUrls != null) {
            for (int i = 0; i < imageUrls.length(); i++) {
                String url = imageUrls.optString(i, "");
                // Blank URLs are dropped, so three URLs with one empty give two pages.
                if (url.isEmpty()) continue;
                JSONObject item = new JSONObject();
                try {
                    item.put("mediaType", "IMAGE");
                    item.put("url", url);
                } catch (Exception ignored) {}
                pages.put(item);
            }
        }
        // The fallback page is added even when imageUrl is missing or empty, so a non-null product
        // always yields at least one page. With no product and no other input, the pager is empty
        // and the dots are hidden.
        if (pages.length() == 0 && product != null) {
            JSONObject item = new JSONObject();
            try {
                item.put("mediaType", "IMAGE");
                item.put("url", product.optString("imageUrl", ""));
            } catch (Exception ignored) {}
            pages.put(item);
        }
        // The new adapter holds this new array; a previous adapter keeps its old array, because
        // pages is replaced rather than cleared.
        pager.setAdapter(new MediaAdapter(pages, covers, listener));
        // One callback at a time: a rebind unregisters the one before.
        if (dotsCallback != null) pager.unregisterOnPageChangeCallback(dotsCallback);
        pager.registerOnPageChangeCallback(dotsCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                refreshDots(position);
            }
        });
        // The dots are rebuilt to match the page count, then the first one is marked active.
        buildDots(pages.length());
        refreshDots(0);
    }

    /**
     * With zero or one page there is nothing to indicate, so the row is hidden instead of showing
     * a single dot.
     */
    private void buildDots(int count) {
        dots.removeAllViews();
        if (count <= 1) {
            dots.setVisibility(GONE);
            return;
        }
        dots.setVisibility(VISIBLE);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            int size = ui.dp(6f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            // Spacing goes on the left of every dot but the first, so four dots take four 6f-wide
            // dots and three 5f gaps.
            lp.leftMargin = i == 0 ? 0 : ui.dp(5f);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(Color.argb(80, 255, 255, 255));
            dot.setBackground(drawable);
            dot.setTag(i);
            dots.addView(dot, lp);
        }
    }

    /**
     * Each dot gets a fresh oval: the active index in AppTheme.ORANGE and the rest in translucent
     * grey. An index outside the range leaves every dot grey.
     */
    private void refreshDots(int active) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            View dot = dots.getChildAt(i);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            if (i == active) drawable.setColor(AppTheme.ORANGE);
            else drawable.setColor(Color.argb(120, 120, 120, 120));
            dot.setBackground(drawable);
        }
    }

    private static final class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.Holder> {
        private final JSONArray items;
        private final MallDetailUi.CoverBuilder covers;
        private final Listener listener;

        MediaAdapter(JSONArray items, MallDetailUi.CoverBuilder covers, Listener listener) {
            this.items = items;
            this.covers = covers;
            this.listener = listener;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout page = new FrameLayout(parent.getContext());
            page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new Holder(page);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Holders are recycled across positions, so the previous page's image and play badge
            // are removed before this page is built.
            holder.page.removeAllViews();
            JSONObject item = items.optJSONObject(position);
            if (item == null) return;
            // mediaType defaults to IMAGE and is matched case-insensitively, so any value other
            // than VIDEO shows as an image.
            boolean video = "VIDEO".equalsIgnoreCase(item.optString("mediaType", "IMAGE"));
            String url = item.optString("url", "");
            String cover = item.optString("coverUrl", "");
            // A missing, empty or literal "null" coverUrl falls back to the media url, so a video
            // without a cover passes its own url to galleryImage.
            if (cover.isEmpty() || "null".equalsIgnoreCase(cover)) cover = url;
            View image = covers.galleryImage(video ? cover : url);
            image.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            holder.page.addView(image);
            // Videos get a 56-unit translucent black circle centred on the page, with a 28-unit
            // play icon in its middle, both sized through dp below.
            if (video) {
                FrameLayout playWrap = new FrameLayout(holder.page.getContext());
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(Color.argb(170, 0, 0, 0));
                playWrap.setBackground(circle);
                ImageView play = new ImageView(holder.page.getContext());
                play.setImageResource(R.drawable.ic_detail_play);
                playWrap.addView(play, new LayoutParams(dp(holder, 28), dp(holder, 28), Gravity.CENTER));
                holder.page.addView(playWrap, new LayoutParams(dp(holder, 56), dp(holder, 56), Gravity.CENTER));
            }
            // Taps do nothing without a listener or with an empty url, which includes the product
            // fallback page when imageUrl was absent.
            holder.page.setOnClickListener(v -> {
                if (listener != null && !url.isEmpty()) listener.onOpenMedia(url, video);
            });
        }

        private static int dp(Holder holder, int value) {
            // Adding 0.5 before the cast rounds to the nearest pixel: 28 at density 2.625 is 73.5,
            // plus 0.5 gives 74.
            return (int) (value * holder.page.getResources().getDisplayMetrics().density + 0.5f);
        }

        @Override
        public int getItemCount() {
            return items.length();
        }

        static final class Holder extends RecyclerView.ViewHolder {
            final FrameLayout page;

            Holder(FrameLayout page) {
                super(page);
                this.page = page;
            }
        }
    }
}
