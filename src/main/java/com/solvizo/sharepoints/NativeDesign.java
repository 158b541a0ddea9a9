/*
 * Builds styled Android views from one Context, turning dp values into pixels through the display
 * density before every size, radius, padding and stroke is set. Text helpers build on plainText,
 * and the button helpers share one styling path that also attaches the press scale. The static
 * fetch method loads remote images on a three-thread pool, caches them in memory and posts results
 * to the main thread. ProductImageView and AvatarView use fetch and keep the address they last
 * asked for, so an image that arrives late for an earlier request is dropped.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's UI kit: sizes, text, buttons, backgrounds and the two image views every page uses. */
public final class NativeDesign {
    final Context context;
    final int bg = AppTheme.BG;
    final int text = AppTheme.TEXT;
    final int muted = AppTheme.MUTED;

    public NativeDesign(Context context) {
        this.context = context;
    }

    /**
     * Rounds after scaling; at density 2.75, dp(44) gives 121 pixels.
     */
    int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    int screenWidthDp() {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    /** Short screens get the smaller fixed blocks (under 640dp high). */
    boolean compactHeight() {
        return context.getResources().getConfiguration().screenHeightDp < 640;
    }

    LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /** A label; an amount or a level code in it gets the value styling of ValueTypography. */
    TextView text(String value, int color, float sp, boolean bold) {
        TextView view = plainText(value, color, sp, bold);
        view.setLineSpacing(0, 1.08f);
        // Runs after plainText has set color, size and typeface, so anything it sets is not
        // overwritten by them.
        ValueTypography.apply(view, value, color);
        return view;
    }

    TextView plainText(String value, int color, float sp, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        // Drops the font's extra top and bottom padding, so the text's height follows its size.
        view.setIncludeFontPadding(false);
        // A non-clickable label lets a tap reach a clickable parent, such as a card wired with
        // bindCardClick.
        view.setClickable(false);
        view.setFocusable(false);
        return view;
    }

    TextView textSingleLine(String value, int color, float sp, boolean bold) {
        TextView view = text(value, color, sp, bold);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    TextView navigationText(String value, int color, float sp, boolean bold) {
        TextView view = textSingleLine(value, color, sp, bold);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    Button primary(String label) {
        Button button = button(label, Color.WHITE);
        // The 22dp radius is half the 44dp minimum height, so a button at that height has fully
        // round ends.
        button.setBackground(solid(AppTheme.BRAND, 22, 0, 0));
        return button;
    }

    Button outline(String label) {
        Button button = button(label, AppTheme.BRAND);
        button.setBackground(solid(AppTheme.CARD, 22, AppTheme.BRAND, 1));
        return button;
    }

    private Button button(String label, int color) {
        return button(new Button(context), label, color);
    }

    /** Gives a button of any kind, such as an ActionButton, the look of the others. */
    <T extends Button> T button(T button, String label, int color) {
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setMinHeight(dp(44));
        // Removes the default press animation, leaving the scale from applyPressScale as the only
        // press feedback.
        button.setStateListAnimator(null);
        // No vertical padding; the height comes from setMinHeight.
        button.setPadding(dp(16), 0, dp(16), 0);
        applyPressScale(button);
        return button;
    }

    View divider() {
        View line = new View(context);
        line.setBackgroundColor(AppTheme.DIVIDER);
        return line;
    }

    /** A rounded fill; a stroke of width 0 is none. */
    GradientDrawable solid(int fill, float radiusDp, int strokeColor, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        return shape(drawable, radiusDp, strokeColor, strokeDp);
    }

    GradientDrawable gradient(float radiusDp, int[] colors, int strokeColor, int strokeDp) {
        return shape(new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors), radiusDp, strokeColor, strokeDp);
    }

    private GradientDrawable shape(GradientDrawable drawable, float radiusDp, int strokeColor, int strokeDp) {
        drawable.setCornerRadius(dp(radiusDp));
        // A stroke width of 0 or less adds no border.
        if (strokeDp > 0) drawable.setStroke(dp(strokeDp), strokeColor);
        return drawable;
    }

    ShadowCardDrawable shadowBg(float radiusDp, int fill, int level, int strokeColor, float strokeDp) {
        // The stroke is kept at least one pixel wide; at density 0.75 a 0.5dp stroke rounds to 0
        // and becomes 1.
        return new ShadowCardDrawable(dp(radiusDp), dp(1), fill, level, strokeColor, Math.max(1, dp(strokeDp)));
    }

    void applyCard(View view, float radiusDp) {
        view.setBackground(shadowBg(radiusDp, AppTheme.CARD, 1, AppTheme.STROKE, 0.5f));
    }

    void bindClick(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    void bindCardClick(View view, View.OnClickListener listener) {
        bindClick(view, listener);
        applyPressScale(view);
    }

    void applyPressScale(View view) {
        MotionKit.attachPress(view, 0.97f);
    }

    /** A named icon: "chat" for messages, "bell" for notices. */
    View luxeIcon(String name) {
        ImageView icon = new ImageView(context);
        // Any name other than "chat", null included, gets the notification icon.
        icon.setImageResource("chat".equals(name) ? R.drawable.ic_chat_notification : R.drawable.ic_home_notification);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return icon;
    }

    /**
     * Static, so every instance shares these three threads and the cache below.
     */
    private static final ExecutorService IMAGES = Executors.newFixedThreadPool(3);
    /**
     * The cache is sized in bytes through sizeOf; a 512 by 512 ARGB_8888 bitmap takes 1 MiB, so
     * about 24 of them fit.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /** Fetches and decodes an http(s) image off the main thread; null when it can't be had. */
    static void fetch(String url, ValueCallback<Bitmap> done) {
        Handler main = new Handler(Looper.getMainLooper());
        Bitmap cached = url == null ? null : CACHE.get(url);
        // A cache hit, a null address or one not starting with "http" is answered at once on the
        // calling thread; the last two answer null.
        if (cached != null || url == null || !url.startsWith("http")) {
            done.accept(cached);
            return;
        }
        IMAGES.execute(() -> {
            Bitmap bitmap = GroupAvatarView.loadBitmap(url);
            // Only successful loads are cached, so a failed address is fetched again on the next
            // call.
            if (bitmap != null) CACHE.put(url, bitmap);
            Bitmap result = bitmap;
            // The callback always runs on the main thread here, even with a null result, so it may
            // touch views.
            main.post(() -> done.accept(result));
        });
    }

    /** An image that shows nothing until its picture has loaded. */
    public static class ProductImageView extends ImageView {
        private String url;

        public ProductImageView(Context context, String name) {
            super(context);
            setContentDescription(name);
        }

        public void load(String value) {
            // The address is stored before the preference check, so a later result for an older
            // address is still rejected.
            url = value;
            if (!UiPreferences.allowImageLoad(getContext())) return;
            fetch(value, bitmap -> {
                // A null value reaches here only as a null bitmap, so the equals call is never
                // made on null.
                if (bitmap != null && value.equals(url)) setImageBitmap(bitmap);
            });
        }
    }

    /** A round avatar: the picture, else the bundled cartoon, else the name's first character. */
    public static class AvatarView extends ImageView {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String initial;
        private String url;

        public AvatarView(Context context, String name) {
            super(context);
            setScaleType(ScaleType.CENTER_CROP);
            setClipToOutline(true);
            setBackground(new GradientDrawable() {{ setShape(OVAL); setColor(AppTheme.BRAND_TINT_STRONG); }});
            setName(name);
        }

        private void setName(String name) {
            // Uses the first character of the trimmed name; "  Ka" gives "K", and a null or blank
            // name gives "?".
            initial = name == null || name.trim().isEmpty() ? "?" : name.trim().substring(0, 1);
            // Redraws so onDraw shows the new initial.
            invalidate();
        }

        public void bind(String avatarUrl, String name, String baseUrl) {
            setName(name);
            // Clears the old picture first, so the initial shows while a new one loads or when
            // none arrives.
            setImageDrawable(null);
            url = avatarUrl == null ? "" : avatarUrl;
            if (url.isEmpty()) return;
            // A non-null id means a bundled cartoon, which is used instead of any network fetch;
            // if its bitmap is null, the initial stays.
            String cartoon = CartoonAvatars.id(url);
            if (cartoon != null) {
                Bitmap bitmap = CartoonAvatars.bitmap(getContext(), cartoon);
                if (bitmap != null) setImageBitmap(bitmap);
                return;
            }
            // Captured so the callback can compare it with the field, which a later bind may have
            // changed.
            String wanted = url;
            if (!UiPreferences.allowImageLoad(getContext())) return;
            // An address starting with "/" is joined to baseUrl; "/a.png" becomes baseUrl +
            // "/a.png".
            fetch(url.startsWith("/") ? baseUrl + url : url, bitmap -> {
                if (bitmap != null && wanted.equals(url)) setImageBitmap(bitmap);
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // With a picture set, the ImageView draws it normally and the initial is skipped.
            if (getDrawable() != null) {
                super.onDraw(canvas);
                return;
            }
            paint.setColor(AppTheme.BRAND);
            paint.setTextAlign(Paint.Align.CENTER);
            // The letter is 42% of the view's height.
            paint.setTextSize(getHeight() * 0.42f);
            // The ascent is negative, so subtracting half of descent plus ascent centres the
            // glyph; with ascent -30 and descent 8 the baseline sits 11 pixels below the middle.
            canvas.drawText(initial, getWidth() / 2f, getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        }
    }
}
