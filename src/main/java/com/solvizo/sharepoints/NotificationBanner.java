/*
 * Shows one banner at the top of the activity in its own Dialog window, which neither takes focus
 * nor blocks touches to the activity, and closes it after 5.5 seconds. show first dismisses any
 * banner still shown, builds the layout, and on success posts the hide runnable. dismiss removes
 * that pending runnable before closing the window, so an earlier timer never closes a later
 * banner. Tapping the banner closes it and runs the action; tapping the close mark only closes it.
 */
package com.solvizo.sharepoints;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Non-modal, app-scoped notification surface that hides itself after a few seconds. */
final class NotificationBanner {
    private final Activity activity;
    private final NativeDesign ui;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hide = this::dismiss;
    /**
     * The banner window currently shown, or null when none is.
     */
    private Dialog window;

    NotificationBanner(Activity activity, NativeDesign ui) {
        this.activity = activity;
        this.ui = ui;
    }

    void show(String title, String detail, boolean message, Runnable action) {
        dismiss();
        // Nothing is shown for an activity that is finishing or already destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        LinearLayout banner = ui.horizontal();
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(ui.dp(14), ui.dp(14), ui.dp(10), ui.dp(14));
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFF8F2, Color.WHITE});
        background.setCornerRadius(ui.dp(20));
        background.setStroke(ui.dp(1), 0xFFF0DED3);
        banner.setBackground(background);
        banner.setElevation(ui.dp(14));

        banner.addView(ui.luxeIcon(message ? "chat" : "bell"),
                new LinearLayout.LayoutParams(ui.dp(42), ui.dp(42)));

        LinearLayout copy = ui.vertical();
        TextView heading = ui.text(title, AppTheme.TEXT, 14, true);
        heading.setMaxLines(1);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(heading);
        TextView body = ui.text(detail, AppTheme.MUTED, 12, false);
        body.setMaxLines(2);
        body.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(body);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        copyParams.leftMargin = ui.dp(10);
        banner.addView(copy, copyParams);

        TextView close = ui.text("×", AppTheme.MUTED, 23, false);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("关闭这条提醒");
        banner.addView(close, new LinearLayout.LayoutParams(ui.dp(40), ui.dp(44)));
        close.setOnClickListener(view -> dismiss());
        // The action runs after the banner closes; the close mark has its own listener and never
        // runs it.
        banner.setOnClickListener(view -> {
            dismiss();
            action.run();
        });

        // Leaves a 14 dp margin on each side; a 1080 px screen at density 3 gives 1080 minus 84,
        // or 996 px.
        int width = activity.getResources().getDisplayMetrics().widthPixels - ui.dp(28);
        window = new Dialog(activity, R.style.NotificationBannerTheme);
        window.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setContentView(banner);
        window.setCanceledOnTouchOutside(false);
        Window host = window.getWindow();
        if (host == null) return;
        host.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // No dimming, and the two flags let touches outside the banner reach the activity while
        // keyboard focus stays in the activity's window.
        host.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        host.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        WindowManager.LayoutParams params = host.getAttributes();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = ui.dp(8);
        params.dimAmount = 0f;
        // No window animation, so the banner appears and disappears at once.
        params.windowAnimations = 0;
        host.setAttributes(params);
        try {
            // Size and decor padding are applied after show; any RuntimeException while showing,
            // such as for a window token no longer valid, closes the dialog again and skips the
            // timer.
            window.show();
            host.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            host.getDecorView().setPadding(0, 0, 0, 0);
            banner.setAlpha(1f);
            handler.postDelayed(hide, 5500);
        } catch (RuntimeException ignored) {
            dismiss();
        }
    }

    /**
     * Can be called when nothing is shown; errors from the dialog's dismiss are ignored and the
     * reference is cleared either way.
     */
    void dismiss() {
        handler.removeCallbacks(hide);
        if (window != null) {
            try { window.dismiss(); } catch (RuntimeException ignored) {}
            window = null;
        }
    }
}
