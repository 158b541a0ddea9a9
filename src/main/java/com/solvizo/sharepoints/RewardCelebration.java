/*
 * Shows reward receipts one at a time in a modal dialog, each with drawn artwork and a two-second
 * reveal animation. show() drops repeated keys, queues the receipt and calls displayNext, which
 * builds the dialog and a Playback for it. Dismissing the dialog stops that playback, clears the
 * shared dialog and playback fields, opens the next queued receipt and, if nothing is showing,
 * runs the onIdle callback. Playback waits for the card's first draw, then drives one animator
 * whose 0..1 progress updates the card, amount, detail and artwork phase; finish puts every view
 * into its final state.
 */
package com.solvizo.sharepoints;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;

/**
 * Owns the queue, the de-duplication keys and at most one open dialog with its Playback; all calls
 * touch views, so they belong on the UI thread.
 */
final class RewardCelebration {

    /**
     * Immutable content of one reward popup; key is used only for de-duplication and is never
     * displayed.
     */
    static final class Receipt {
        final String key;
        final String title;
        final String amount;
        final String detail;
        final String next;
        final String state;
        final boolean coupon;

        /**
         * Uses the default claimed-and-credited status text for state.
         */
        Receipt(String key, String title, String amount, String detail, String next, boolean coupon) {
            this(key, title, amount, detail, next, coupon, "✓  已领取 · 已自动入账");
        }

        Receipt(String key, String title, String amount, String detail, String next,
                boolean coupon, String state) {
            this.key = key;
            this.title = title;
            this.amount = amount;
            this.detail = detail;
            this.next = next;
            this.coupon = coupon;
            this.state = state;
        }
    }

    /**
     * Decorative reward drawing laid out in a 300 by 150 unit design space centered on the view;
     * phase 0..1 selects the animation frame, and 1 is the resting frame.
     */
    static final class RewardArtwork extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF box = new RectF();
        final Path path = new Path();
        float phase = 1f;
        /**
         * Centered at (0,-7) with radius 100 so it exactly covers the glow circle drawn in onDraw.
         */
        final Shader glow = new RadialGradient(0, -7, 100, new int[]{0x88ffd786, 0x00ffd786}, null,
                Shader.TileMode.CLAMP);
        /**
         * Defined over the unit square -1..1; coin() scales it through goldMatrix so each coin
         * gets the full gradient whatever its radius.
         */
        final Shader coinGold = new LinearGradient(-1, -1, 1, 1,
                new int[]{0xffffedaa, 0xffffd45d, 0xffe4a326, 0xffffe798},
                new float[]{0, .35f, .72f, 1}, Shader.TileMode.CLAMP);
        /**
         * Spans the ticket rectangle -54..54 by -39..39 that ticket() fills.
         */
        final Shader ticketGold = new LinearGradient(-54, -39, 54, 39,
                new int[]{0xffffeab2, 0xffffc652, 0xffd99224}, null, Shader.TileMode.CLAMP);
        final Matrix goldMatrix = new Matrix();
        final boolean coupon;
        final boolean animated;
        final String symbol;
        // Canvas being drawn on, only set while onDraw runs
        private Canvas canvas;

        RewardArtwork(Context context) {
            this(context, false);
        }

        RewardArtwork(Context context, boolean coupon) {
            this(context, coupon, true);
        }

        RewardArtwork(Context context, boolean coupon, boolean animated) {
            this(context, coupon, animated, "积");
        }

        /**
         * Marked not important for accessibility because it is purely decorative; the texts carry
         * the content.
         */
        RewardArtwork(Context context, boolean coupon, boolean animated, String symbol) {
            super(context);
            this.coupon = coupon;
            this.animated = animated;
            this.symbol = symbol;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Clamps to 0..1, so values like 1.3 draw the resting frame, and requests a redraw.
         */
        void setProgress(float progress) {
            phase = Math.max(0, Math.min(1, progress));
            invalidate();
        }

        /**
         * Every draw helper starts here, which also drops any shader and resets the style to FILL,
         * so a stroke or shader must be set after this call.
         */
        void color(int argb) {
            paint.setShader(null);
            paint.setColor(argb);
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Draws through the canvas field, so it only works while onDraw is running.
         */
        void oval(float left, float top, float right, float bottom, int argb) {
            color(argb);
            box.set(left, top, right, bottom);
            canvas.drawOval(box, paint);
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            canvas = c;
            c.save();
            // Origin moves to the view center, 8 px lower, so design coordinates are relative to
            // the middle.
            c.translate(getWidth() / 2f, getHeight() / 2f + 8);
            // Fits the 300 by 150 design box; a 600 by 150 px view gives min(2, 1) = 1.
            float scale = Math.min(getWidth() / 300f, getHeight() / 150f);
            c.scale(scale, scale);
            // The still variant shows only one large coin at an extra 2.2 times, so its radius of
            // 49 becomes about 108 units.
            if (!animated) {
                c.scale(2.2f, 2.2f);
                coin(c, 0, -9, 49);
                c.restore();
                canvas = null;
                return;
            }
            color(0x33ffbc50);
            paint.setShader(glow);
            c.drawCircle(0, -7, 100, paint);
            // Ten sparkles on an ellipse; the horizontal radius grows from 78 to 90 with phase
            // while the vertical radius stays 50, and indices 0, 3, 6 and 9 get the larger size 5.
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI / 5 - 0.7;
                float r = 78 + phase * 12;
                star(c, (float) Math.cos(a) * r, (float) Math.sin(a) * 50 - 8,
                        i % 3 == 0 ? 5 : 3, 0xffe7ad43);
            }
            oval(-60, 48, 60, 57, 0x1e9b591d);
            // The drop-in runs over the first 20 percent of phase with ease-out; at phase 0.1 drop
            // = 1 - 0.5² = 0.75, giving an 8 unit offset and 0.9 scale, and from 0.2 on the art
            // sits in place with only the ±3 degree wobble.
            float drop = 1 - Math.min(1, phase / .20f);
            drop = 1 - drop * drop;
            c.save();
            c.translate(0, (1 - drop) * 32);
            c.scale(.6f + drop * .4f, .6f + drop * .4f);
            c.rotate(-10 + (1 - drop) * -18 + (float) Math.sin(phase * 6.283f) * 3);
            // The coupon gets the ticket, otherwise three coins, with the center coin drawn last
            // so it overlaps the two side coins.
            if (coupon) ticket(c);
            else {
                coin(c, -44, 16, 24);
                coin(c, 43, 12, 22);
                coin(c, 0, -9, 49);
            }
            c.restore();
            // side -1 and 1 mirror one branch and its five leaves onto the left and right.
            for (int side = -1; side <= 1; side += 2) {
                color(0xffbc842b);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.4f);
                path.reset();
                path.moveTo(side * 43, 42);
                path.quadTo(side * 82, 17, side * 61, -29);
                c.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < 5; i++) {
                    c.save();
                    c.translate(side * (61 + (float) Math.sin(i * .65) * 7), 31 - i * 11);
                    c.rotate((-34 - i * 10) * side);
                    oval(-4, -8, 4, 8, i % 2 == 0 ? 0xffe6b75a : 0xffd29a3d);
                    c.restore();
                }
            }
            star(c, -37, -47, 8, 0xfffffeec);
            star(c, 49, -33, 6, 0xffffffff);
            // Particles exist only before phase reaches 1, so the resting frame and finish() show
            // a clean picture.
            if (phase < 1) {
                // The burst completes at phase 0.68: twelve sparkles move outward from radius 34
                // to 129 (vertical squeezed to 0.56) while alpha fades from 200 to 0.
                float burst = Math.min(1, phase / .68f);
                for (int i = 0; i < 12; i++) {
                    double a = i * 2.39996;
                    float radius = 34 + burst * 95;
                    star(c, (float) Math.cos(a) * radius, (float) Math.sin(a) * radius * .56f,
                            3, Color.argb((int) ((1 - burst) * 200), 216, 146, 40));
                }
                for (int i = 0; i < 6; i++) {
                    // Six small coins each fly during a 0.34 window starting at 0.13 + i * 0.075;
                    // coin 5 flies from 0.505 to 0.845, and outside its window it is skipped.
                    float raw = (phase - .13f - i * .075f) / .34f;
                    if (raw <= 0 || raw >= 1) continue;
                    float side = i % 2 == 0 ? -1 : 1;
                    // raw moves x from 85 to 17 and y from -45 to 74, lifted by up to 34 units at
                    // mid-flight to make an arc; even indices fly on the left.
                    float centerX = -68 * raw + 85;
                    float centerY = -45 + 119 * raw - (float) Math.sin(raw * Math.PI) * 34;
                    c.save();
                    c.translate(side * centerX, centerY);
                    c.rotate(side * (15 + 130 * raw));
                    // Squashing the width by |cos| with a 0.18 floor makes the coin look as if it
                    // spins without vanishing edge-on.
                    c.scale(Math.max(.18f, Math.abs((float) Math.cos(raw * 5))), 1);
                    coin(c, 0, 0, 7 + (1 - raw) * 3);
                    c.restore();
                }
                // A sparkle sweeps from x -40 to 40 during the last 20 percent of phase, its size
                // peaking at 9 when wipe is 0.5.
                float wipe = Math.max(0, Math.min(1, (phase - .80f) / .20f));
                if (wipe > 0) {
                    star(c, -40 + 80 * wipe, -30,
                            9 * (float) Math.sin(wipe * Math.PI), 0xfffffeec);
                }
            }
            // Balances the save in the first lines; canvas is cleared so the helpers cannot draw
            // outside onDraw.
            c.restore();
            canvas = null;
        }

        /**
         * Four-point sparkle built from quadratic curves whose control points sit at 0.22 radius,
         * pulling each side in toward the center.
         */
        void star(Canvas c, float x, float y, float radius, int argb) {
            color(argb);
            path.reset();
            path.moveTo(x, y - radius);
            path.quadTo(x + radius * .22f, y - radius * .22f, x + radius, y);
            path.quadTo(x + radius * .22f, y + radius * .22f, x, y + radius);
            path.quadTo(x - radius * .22f, y + radius * .22f, x - radius, y);
            path.quadTo(x - radius * .22f, y - radius * .22f, x, y - radius);
            c.drawPath(path, paint);
        }

        /**
         * Draws around (x, y) under its own save/restore: a darker disc shifted 6 units down forms
         * the coin edge, then the face, rims, symbol and shine.
         */
        void coin(Canvas c, float x, float y, float radius) {
            c.save();
            c.translate(x, y);
            color(0xffbc7519);
            box.set(-radius, -radius + 6, radius, radius + 6);
            c.drawOval(box, paint);
            for (int i = 0; i < 13; i++) {
                // 13 edge ticks evenly spaced from -radius+5 to radius-5; with radius 24 they run
                // from -19 to 19 in steps of about 3.17.
                float tx = -radius + 5 + i * (2 * radius - 10) / 12;
                color(0xffd19328);
                paint.setStrokeWidth(1.1f);
                c.drawLine(tx, radius * .52f, tx, radius * .82f, paint);
            }
            // The shader is set after color(), which would otherwise clear it.
            color(0xffffffff);
            goldMatrix.setScale(radius, radius);
            coinGold.setLocalMatrix(goldMatrix);
            paint.setShader(coinGold);
            c.drawCircle(0, 0, radius, paint);
            color(0xfffff0b5);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * .055f);
            c.drawCircle(0, -1, radius * .87f, paint);
            color(0xffd49a2c);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * .025f);
            c.drawCircle(0, 1, radius * .74f, paint);
            color(0xffa76718);
            // The symbol is drawn twice, first darker, larger and slightly lower, then lighter on
            // top, to give an embossed look.
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(radius * .78f);
            c.drawText(symbol, 0, radius * .27f, paint);
            color(0xfffff0b4);
            paint.setTextSize(radius * .75f);
            c.drawText(symbol, 0, radius * .24f - 1, paint);
            // Translucent white quadrilateral across the face serving as a shine highlight.
            color(0x55ffffff);
            path.reset();
            path.moveTo(-radius * .6f, -radius * .55f);
            path.lineTo(-radius * .25f, -radius * .74f);
            path.lineTo(radius * .5f, radius * .5f);
            path.lineTo(radius * .18f, radius * .68f);
            path.close();
            c.drawPath(path, paint);
            c.restore();
        }

        /**
         * Ticket tilted by a further 4 degrees, with circles centered on both short edges and an
         * inner border inset 6 units.
         */
        void ticket(Canvas c) {
            c.save();
            c.rotate(4);
            box.set(-54, -39, 54, 39);
            color(0xffffffff);
            paint.setShader(ticketGold);
            c.drawRoundRect(box, 9, 9, paint);
            color(0xfffdf0d5);
            c.drawCircle(-54, 0, 8, paint);
            c.drawCircle(54, 0, 8, paint);
            color(0xffb47922);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            box.inset(6, 6);
            c.drawRoundRect(box, 5, 5, paint);
            color(0xff99571d);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(31);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            c.drawText("券", 0, 11, paint);
            c.restore();
        }
    }

    private final Activity activity;
    private final Runnable onIdle;
    /**
     * Receipts waiting while a dialog is open, taken in arrival order.
     */
    private final ArrayDeque<Receipt> queue = new ArrayDeque<>();
    /**
     * Insertion order makes the iterator's first element the oldest key, which is the one the
     * trimming loop removes.
     */
    private final LinkedHashSet<String> shown = new LinkedHashSet<>();
    /**
     * The dialog currently owned here, or null; the dismiss listener and close() both clear it.
     */
    private Dialog dialog;
    private Playback playback;

    RewardCelebration(Activity activity) {
        this(activity, null);
    }

    RewardCelebration(Activity activity, Runnable onIdle) {
        this.activity = activity;
        this.onIdle = onIdle;
    }

    /**
     * Ignores calls once the activity is finishing or destroyed, and ignores any key still among
     * the remembered ones, so repeated reports of one reward show a single popup.
     */
    void show(Receipt receipt) {
        if (activity.isFinishing() || activity.isDestroyed()
                || !shown.add(receipt.key)) return;
        // Keep only the most recent keys for de-duplication
        while (shown.size() > 64) shown.remove(shown.iterator().next());
        // displayNext returns at once if a dialog is already showing; the queued receipt then
        // waits for the dismiss listener.
        if (queue.size() < 5) queue.add(receipt);
        displayNext();
    }

    boolean showing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Clearing the queue first and detaching the dismiss listener before dismiss keep displayNext
     * and onIdle from running, so nothing new opens after close.
     */
    void close() {
        queue.clear();
        if (playback != null) {
            playback.stop();
            playback = null;
        }
        if (dialog != null) {
            Dialog current = dialog;
            dialog = null;
            current.setOnDismissListener(null);
            current.dismiss();
        }
    }

    /**
     * Converts dp to whole pixels; at density 2.75, dp(18) = 49.5, which rounds to 50.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Size is in sp via setTextSize(float); all texts are centered and drop font padding so the
     * spacing comes only from the margins.
     */
    private TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Top-left to bottom-right two-color gradient with corners rounded by radius dp.
     */
    private GradientDrawable surface(int start, int end, int radius) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Full-width, wrap-height params with only a top margin, used to stack rows in the card.
     */
    private LinearLayout.LayoutParams margin(int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        return params;
    }

    /**
     * Does nothing while a dialog is visible or the queue is empty; otherwise it removes the
     * oldest receipt, builds its whole view tree and opens it.
     */
    private void displayNext() {
        if (showing() || queue.isEmpty() || activity.isFinishing() || activity.isDestroyed()) return;
        Receipt receipt = queue.remove();
        NativeDesign design = new NativeDesign(activity);
        Dialog dialog = new Dialog(activity);
        // Stored before show() so close() can reach this dialog even while it is being set up.
        this.dialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(12), dp(18), dp(12));
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(22), dp(12), dp(22), dp(22));
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(surface(0xfffff5df, 0xffffffff, 28));
        // Coin symbol follows the amount text: "积" when it contains "积分", "礼" when it contains
        // "实物", otherwise "¥".
        RewardArtwork artwork = new RewardArtwork(activity, receipt.coupon, true,
                receipt.amount.contains("积分") ? "积" : receipt.amount.contains("实物") ? "礼" : "¥");
        card.addView(artwork, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(150)));
        card.addView(text("每一份努力，都有回响", 11, 0xff97673c, false));
        TextView title = text(receipt.title, 22, 0xff472a1b, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setAccessibilityHeading(true);
        }
        card.addView(title, margin(9));
        TextView amount = text(receipt.amount, 38, 0xffc54323, true);
        amount.setMaxLines(1);
        card.addView(amount, margin(12));
        // Tabular figures keep digit widths equal, so the counting amount does not jitter
        // horizontally.
        amount.setFontFeatureSettings("tnum");
        // Screen readers always get the final amount, not the intermediate values written while it
        // counts.
        amount.setContentDescription(receipt.amount);
        // Shrink the amount text so the final value fits on one line
        amount.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Measures the final amount, not the current text, so the size is chosen once for the
            // widest value; e.g. 300 px available, 400 px needed and a 100 px size give 100 * 300
            // / 400 * .98 = 73.5 px, after which the check no longer passes.
            float availableWidth = amount.getWidth() - amount.getPaddingLeft()
                    - amount.getPaddingRight();
            float finalWidth = amount.getPaint().measureText(receipt.amount);
            if (availableWidth > 0 && finalWidth > availableWidth) {
                amount.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        amount.getTextSize() * availableWidth / finalWidth * .98f);
            }
        });
        TextView detail = text(receipt.detail, 13, 0xff826451, false);
        detail.setLineSpacing(dp(3), 1);
        card.addView(detail, margin(9));
        detail.setContentDescription(receipt.detail);
        // Inner panel holding the status line and the next-step text.
        LinearLayout receipt_box = new LinearLayout(activity);
        receipt_box.setOrientation(LinearLayout.VERTICAL);
        receipt_box.setPadding(dp(12), dp(12), dp(12), dp(12));
        receipt_box.setBackground(surface(0xfffff1db, 0xfffff8ee, 14));
        receipt_box.addView(text(receipt.state, 12, 0xff80542b, true));
        TextView next = text(receipt.next, 12, 0xff8a705c, false);
        next.setLineSpacing(dp(3), 1);
        receipt_box.addView(next, margin(6));
        card.addView(receipt_box, margin(18));
        Button ok = design.primary("太棒了");
        ok.setTextSize(16);
        // Both this button and the close control only dismiss; all cleanup happens in the dismiss
        // listener.
        ok.setOnClickListener(view -> dialog.dismiss());
        LinearLayout.LayoutParams button_params = margin(18);
        button_params.height = dp(48);
        card.addView(ok, button_params);
        card.addView(text("领取结果已保存，关闭弹窗不会丢失",
                10, 0xffa08571, false), margin(10));
        // The card scrolls when it is taller than the height limit set after show().
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Close control sits below the card with a 48 dp touch target.
        TextView close = text("×", 27, 0xffffffff, false);
        close.setContentDescription("关闭奖励弹窗");
        close.setOnClickListener(view -> dialog.dismiss());
        LinearLayout.LayoutParams close_params = new LinearLayout.LayoutParams(dp(48), dp(48));
        close_params.gravity = Gravity.CENTER;
        close_params.topMargin = dp(8);
        root.addView(close, close_params);
        // current is captured so the dismiss listener can tell whether the fields still refer to
        // this dialog's playback.
        Playback current = playback = new Playback(
                dialog, receipt, card, amount, detail, artwork);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(false);
        // Stops this playback first, clears the fields only if they still point to this dialog,
        // then opens the next receipt; onIdle runs only if nothing new became visible.
        dialog.setOnDismissListener(ignored -> {
            current.stop();
            if (playback == current) playback = null;
            if (this.dialog == dialog) this.dialog = null;
            displayNext();
            if (!showing() && onIdle != null) onIdle.run();
        });
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded card corners and the dim show
            // through.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = .62f;
            attributes.gravity = Gravity.CENTER;
            window.setAttributes(attributes);
        }
        // Width and scroll height are applied only after show().
        dialog.show();
        if (window != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Width is the screen minus 20 dp, capped at 382 dp; a 1080 px screen at density 3
            // gives min(1020, 1146) = 1020 px.
            window.setLayout(Math.min(metrics.widthPixels - dp(20), dp(382)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // Scroll height is the screen height minus 140 dp, clamped to 200..570 dp; 2400 px at
            // density 3 gives min(1710, max(600, 1980)) = 1710 px.
            int maximum = metrics.heightPixels - dp(140);
            scroll.getLayoutParams().height = Math.min(dp(570), Math.max(dp(200), maximum));
            scroll.requestLayout();
        }
        current.start();
        MotionKit.haptic(ok);
    }

    /**
     * Animation state for one dialog; stop() and finish() may be called repeatedly and in any
     * order.
     */
    private final class Playback {
        final Dialog owner;
        final Receipt receipt;
        final View card;
        final TextView amount;
        final TextView detail;
        final RewardArtwork art;
        final RewardNumberSequence amountNumbers;
        final RewardNumberSequence detailNumbers;
        /**
         * Created only after the first draw; null before that and after stop().
         */
        ValueAnimator timeline;
        ViewTreeObserver.OnDrawListener firstDraw;
        /**
         * Keeps repeated draws from posting the timeline start more than once.
         */
        boolean startScheduled;
        /**
         * Latch set by finish(); once true, the timeline is never begun and the final state is not
         * re-applied.
         */
        boolean finished;

        Playback(Dialog owner, Receipt receipt, View card, TextView amount,
                 TextView detail, RewardArtwork art) {
            this.owner = owner;
            this.receipt = receipt;
            this.card = card;
            this.amount = amount;
            this.detail = detail;
            this.art = art;
            amountNumbers = new RewardNumberSequence(receipt.amount, true);
            // The second argument depends on whether detail contains any one of three fixed
            // phrases.
            detailNumbers = new RewardNumberSequence(receipt.detail,
                    receipt.detail.contains("另到账")
                            || receipt.detail.contains("元会员优惠券")
                            || receipt.detail.contains("至余额"));
            // With reduced motion the full texts from displayNext and art phase 1 stay in place.
            if (!MotionKit.reduced(activity)) {
                amount.setText(amountNumbers.at(0));
                detail.setText(detailNumbers.at(0));
                art.setProgress(0);
            }
        }

        /**
         * Reduced motion jumps straight to the final state with an announcement; otherwise the
         * card starts at the same alpha and scale that frame(0) gives.
         */
        void start() {
            if (MotionKit.reduced(activity)) {
                finish(true);
                return;
            }
            card.setAlpha(.80f);
            card.setScaleX(.94f);
            card.setScaleY(.94f);
            // Begin the timeline only after the card has been drawn once
            firstDraw = () -> {
                if (startScheduled) return;
                startScheduled = true;
                card.post(() -> {
                    removeFirstDraw();
                    // Skips the start if stop() has already finished this playback or the dialog
                    // closed before the posted task ran.
                    if (!finished && owner.isShowing()) beginTimeline();
                });
            };
            card.getViewTreeObserver().addOnDrawListener(firstDraw);
            card.invalidate();
        }

        void removeFirstDraw() {
            if (firstDraw != null) {
                // A dead ViewTreeObserver rejects listener removal, so it is only asked while
                // alive.
                if (card.getViewTreeObserver().isAlive()) {
                    card.getViewTreeObserver().removeOnDrawListener(firstDraw);
                }
                firstDraw = null;
            }
        }

        /**
         * Linear 2000 ms, so progress equals elapsed time; at 1000 ms frame receives 0.5.
         */
        void beginTimeline() {
            timeline = ValueAnimator.ofFloat(0, 1);
            timeline.setDuration(2000);
            timeline.setInterpolator(new LinearInterpolator());
            timeline.addUpdateListener(animation -> {
                if (!owner.isShowing()) {
                    stop();
                    return;
                }
                frame((Float) animation.getAnimatedValue());
            });
            timeline.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Reached on natural completion; stop() removes this listener before
                    // cancelling, so a cancel never announces.
                    finish(true);
                }
            });
            timeline.start();
        }

        /**
         * Maps one progress value to every view: the card pops in over 0..0.17 and the numbers
         * reveal over 0.12..0.80 with ease-out; progress 0.46 gives reveal 0.5 and eased_reveal
         * 0.75.
         */
        void frame(float progress) {
            float appear = Math.min(1, progress / .17f);
            float eased = MotionKit.EASE_OUT_BACK.getInterpolation(appear);
            card.setAlpha(.80f + appear * .20f);
            card.setScaleX(.94f + eased * .06f);
            card.setScaleY(.94f + eased * .06f);
            float reveal = Math.max(0, Math.min(1, (progress - .12f) / .68f));
            float decay = 1 - reveal;
            float eased_reveal = 1 - decay * decay;
            String numbers = amountNumbers.at(eased_reveal);
            // Text is written only when the value changed, avoiding a relayout on every frame.
            if (!numbers.contentEquals(amount.getText())) {
                amount.setText(numbers);
            }
            String details = detailNumbers.at(eased_reveal);
            if (!details.contentEquals(detail.getText())) {
                detail.setText(details);
            }
            float settle = Math.max(0, Math.min(1, (progress - .80f) / .20f));
            // Two scale bumps: 2.5 percent peaking at mid-reveal and 4.5 percent peaking in the
            // settle phase; at progress 0.9 reveal is 1 and settle 0.5, giving 1.045.
            float emphasis = 1 + .025f * (float) Math.sin(reveal * Math.PI)
                    + .045f * (float) Math.sin(settle * Math.PI);
            amount.setScaleX(emphasis);
            amount.setScaleY(emphasis);
            // The glow radius and alpha fall to 0 as settle reaches 1, so no shadow remains at the
            // end.
            amount.setShadowLayer(dp(8) * (1 - settle), 0, dp(1),
                    Color.argb((int) (65 * reveal * (1 - settle)), 255, 175, 54));
            art.setProgress(progress);
        }

        /**
         * Runs once and writes the final texts, scales, alpha and art phase wherever the animation
         * stopped; it announces only when asked and the dialog is still showing.
         */
        void finish(boolean announce) {
            if (finished) return;
            finished = true;
            amount.setText(receipt.amount);
            detail.setText(receipt.detail);
            amount.setScaleX(1);
            amount.setScaleY(1);
            amount.setShadowLayer(0, 0, 0, 0);
            card.setAlpha(1);
            card.setScaleX(1);
            card.setScaleY(1);
            art.setProgress(1);
            if (announce && owner.isShowing()) {
                amount.announceForAccessibility(receipt.title + "，" + receipt.amount
                        + "，" + receipt.detail + "，" + receipt.next);
            }
        }

        /**
         * Listeners are removed before cancel so the cancel cannot trigger finish(true) or further
         * frames, then finish(false) settles the views quietly.
         */
        void stop() {
            removeFirstDraw();
            if (timeline != null) {
                timeline.removeAllUpdateListeners();
                timeline.removeAllListeners();
                timeline.cancel();
                timeline = null;
            }
            finish(false);
        }
    }
}
