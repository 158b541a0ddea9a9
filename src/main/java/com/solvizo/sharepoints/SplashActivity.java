/*
 * Hands the launch straight on to MainActivity. onCreate makes the window draw edge to edge in the
 * auth page colour, then openMain copies the incoming URI and any invite code, flags the startup
 * entrance, starts MainActivity with no transition and finishes. The nested LogoLoadView draws the
 * brand logo fading and growing in while an orange outline traces around it, then fades that
 * outline and sweeps a light sheen across. One progress value from 0 to 1, set by its caller,
 * drives every stage.
 */
package com.solvizo.sharepoints;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.TextView;

public class SplashActivity extends FontActivity {
    /**
     * Main-looper handler; onDestroy removes openTask from it so a pending post cannot run after
     * the activity is gone.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards openMain so MainActivity is started at most once per instance.
     */
    private boolean launched;
    private Runnable openTask;
    private ValueAnimator load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureWindow();
        openMain();
    }

    /**
     * Reads the system animator duration scale, where 0 means animations are off; any failure
     * reading the setting leaves the default 1.
     */
    private float motionScale() {
        float scale = 1f;
        try {
            scale = Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        } catch (Exception ignored) {
        }
        return scale;
    }

    private TextView label(String text, float sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        return view;
    }

    /**
     * API 30+ reads the typed status-bar inset, older releases the deprecated system-window top;
     * null insets fall back to the platform dimension.
     */
    @SuppressWarnings("deprecation")
    private int readTopInset(android.view.WindowInsets insets) {
        if (insets == null) return fallbackStatusBar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return insets.getInsets(android.view.WindowInsets.Type.statusBars()).top;
        }
        return insets.getSystemWindowInsetTop();
    }

    private int fallbackStatusBar() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Uses the platform status_bar_height dimension when its id resolves, otherwise a flat
        // 24dp.
        return id > 0 ? getResources().getDimensionPixelSize(id) : dp(24);
    }

    private void openMain() {
        if (launched || isFinishing()) return;
        launched = true;
        Intent nextIntent = new Intent(this, MainActivity.class);
        Intent incoming = getIntent();
        if (incoming != null) {
            // Forwarding the URI lets MainActivity see the same deep link that opened the app.
            if (incoming.getData() != null) nextIntent.setData(incoming.getData());
            String inviteCode = extractInviteCode(incoming);
            if (!inviteCode.isEmpty()) nextIntent.putExtra("pendingInviteCode", inviteCode);
        }
        // Tells MainActivity to play the StartupEntrance overlay.
        nextIntent.putExtra("playStartupEntrance", true);
        startActivity(nextIntent);
        // Zero enter and exit animations, so the hand-off shows no visible transition.
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * A path such as /invite/ABC gives "ABC". A blank code after the prefix, or any other path,
     * falls back to the trimmed pendingInviteCode extra. The result is never null, only empty.
     */
    private static String extractInviteCode(Intent source) {
        if (source == null) return "";
        Uri data = source.getData();
        if (data != null) {
            String path = data.getPath();
            if (path != null && path.startsWith("/invite/")) {
                String code = path.substring("/invite/".length()).trim();
                if (!code.isEmpty()) return code;
            }
        }
        String pending = source.getStringExtra("pendingInviteCode");
        return pending == null ? "" : pending.trim();
    }

    @Override
    protected void onDestroy() {
        if (openTask != null) main.removeCallbacks(openTask);
        if (load != null) load.cancel();
        super.onDestroy();
    }

    private void configureWindow() {
        Window window = getWindow();
        window.setStatusBarColor(AppTheme.AUTH_PAGE);
        window.setNavigationBarColor(AppTheme.AUTH_PAGE);
        // Dark status-bar icons, with layout stable and fullscreen so content draws under the
        // status bar.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }
    }

    /**
     * Rounds to nearest pixel: 24dp at density 2.75 is 66.0 + 0.5, truncated to 66.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    static final class LogoLoadView extends View {
        private final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path outline = new Path();
        private final Path drawn = new Path();
        private final Path clip = new Path();
        private final RectF box = new RectF();
        private final PathMeasure measure = new PathMeasure();
        /**
         * Decoded once per view; if decoding yields null, onDraw draws nothing.
         */
        private final Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_brand_logo);
        /**
         * Expected in 0..1; span clamps each stage, so values outside only pin stages at their
         * ends.
         */
        private float progress;

        LogoLoadView(Context context) {
            super(context);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setColor(Color.rgb(0xfe, 0x79, 0x02));
            strokePaint.setStrokeWidth(2.4f * getResources().getDisplayMetrics().density);
            // SRC_ATOP lets the sheen paint only where the logo layer already has pixels.
            sheenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            setWillNotDraw(false);
        }

        void setProgress(float value) {
            progress = value;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (logo == null) return;
            // Insetting by the whole stroke width keeps the round-capped outline inside the view
            // bounds.
            float half = strokePaint.getStrokeWidth();
            box.set(half, half, getWidth() - half, getHeight() - half);
            float radius = box.width() * 0.22f;
            buildOutline(box, radius);

            // Logo alpha rises from 0.24 to 1 over the first 70%: at progress 0.35, span is 0.5,
            // easeOut gives 0.875, alpha 0.905 and scale about 0.994.
            float logoAlpha = 0.24f + 0.76f * easeOut(span(progress, 0f, 0.70f));
            float scale = 0.94f + 0.06f * logoAlpha;
            // The sheen runs from 0.68 to 0.96, the trace from 0 to 0.62, and the trace fades out
            // from 0.60 to 0.80.
            float sweep = span(progress, 0.68f, 0.96f);
            float stroke = easeOut(span(progress, 0f, 0.62f));
            float settled = span(progress, 0.60f, 0.80f);

            // The offscreen layer makes SRC_ATOP composite against the logo alone rather than the
            // window behind it.
            int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.save();
            canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
            logoPaint.setAlpha(Math.round(logoAlpha * 255f));
            canvas.drawBitmap(logo, null, box, logoPaint);
            // The sheen appears only mid-sweep and once the logo is over 55% opaque.
            if (sweep > 0f && sweep < 1f && logoAlpha > 0.55f) {
                float band = box.width() * 0.42f;
                // x runs from band left of the box to band right of it: width 100 and band 42 give
                // left-42 at sweep 0 and right+42 at sweep 1.
                float x = box.left - band + (box.width() + band * 2f) * sweep;
                sheenPaint.setShader(new LinearGradient(x, box.top, x + band, box.bottom,
                        new int[]{0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF},
                        new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
                clip.rewind();
                clip.addRoundRect(box, radius, radius, Path.Direction.CW);
                canvas.save();
                canvas.clipPath(clip);
                canvas.drawRect(box, sheenPaint);
                canvas.restore();
            }
            // Pops the scale save first, then the layer, which composites the logo and sheen onto
            // the canvas.
            canvas.restore();
            canvas.restoreToCount(save);

            if (settled < 1f) {
                // A faint full outline serves as the track under the trace until the fade-out
                // completes.
                strokePaint.setAlpha(45);
                canvas.drawPath(outline, strokePaint);
            }
            if (stroke > 0f && settled < 1f) {
                measure.setPath(outline, false);
                float length = measure.getLength();
                drawn.rewind();
                // Takes the first stroke fraction of the outline's length, so the trace grows
                // clockwise from the top centre; its alpha then drops from 255 to 0 as settled
                // goes to 1.
                measure.getSegment(0f, length * stroke, drawn, true);
                strokePaint.setAlpha(Math.round(255f * (1f - settled)));
                canvas.drawPath(drawn, strokePaint);
            }
        }

        /**
         * Builds a clockwise rounded rectangle that starts and ends at the top centre, so the
         * traced segment begins and closes there.
         */
        private void buildOutline(RectF b, float r) {
            outline.rewind();
            float cx = b.centerX();
            outline.moveTo(cx, b.top);
            outline.lineTo(b.right - r, b.top);
            outline.arcTo(new RectF(b.right - 2 * r, b.top, b.right, b.top + 2 * r), -90f, 90f, false);
            outline.lineTo(b.right, b.bottom - r);
            outline.arcTo(new RectF(b.right - 2 * r, b.bottom - 2 * r, b.right, b.bottom), 0f, 90f, false);
            outline.lineTo(b.left + r, b.bottom);
            outline.arcTo(new RectF(b.left, b.bottom - 2 * r, b.left + 2 * r, b.bottom), 90f, 90f, false);
            outline.lineTo(b.left, b.top + r);
            outline.arcTo(new RectF(b.left, b.top, b.left + 2 * r, b.top + 2 * r), 180f, 90f, false);
            outline.lineTo(cx, b.top);
        }

        /**
         * Cubic ease-out: 0.5 becomes 1 - 0.125 = 0.875.
         */
        private static float easeOut(float value) {
            float inv = 1f - value;
            return 1f - inv * inv * inv;
        }

        /**
         * Maps value linearly onto 0..1 between start and end, clamped: span(0.75, 0.68, 0.96) is
         * 0.07 / 0.28 = 0.25.
         */
        private static float span(float value, float start, float end) {
            if (value <= start) return 0f;
            if (value >= end) return 1f;
            return (value - start) / (end - start);
        }
    }
}
