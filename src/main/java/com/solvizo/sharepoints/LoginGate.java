package com.solvizo.sharepoints;

import android.content.res.ColorStateList;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Branded full-screen gate shown while login settles. */
final class LoginGate {

    // Minimum on-screen time of the gate before it may fade out.
    private static final long MIN_VISIBLE_MS = 720L;

    private final FrameLayout host;
    private final NativeDesign ui;
    private FrameLayout scrim;
    private long shownAt;
    private boolean showing;
    // The action of the fade-out that is running; a cancelled fade posts it.
    private Runnable fadeAction;

    LoginGate(FrameLayout host, NativeDesign ui) {
        this.host = host;
        this.ui = ui;
    }

    void show(int topInset) {
        ensure(topInset);
        // Reapplied on every show because the inset may differ from the one used when the gate was
        // built.
        scrim.setPadding(0, Math.max(0, topInset), 0, 0);
        // Keeps the gate above views added to the host after it was created.
        scrim.bringToFront();
        scrim.setVisibility(View.VISIBLE);
        cancelFade();
        // Fade in only on the first show. A repeat show while visible snaps to full alpha and
        // restarts the minimum-visible timer below.
        if (!showing) {
            scrim.setAlpha(0f);
            scrim.animate().alpha(1f).setDuration(220L).start();
            showing = true;
        } else {
            scrim.setAlpha(1f);
        }
        shownAt = SystemClock.uptimeMillis();
    }

    /** Fades the gate out after the minimum visible time; invokes action once it is gone. */
    void dismiss(Runnable action) {
        // Never shown: the action is still posted, so callers always get it asynchronously.
        if (scrim == null || !showing) {
            if (action != null) host.post(action);
            return;
        }
        // Shown 300 ms ago waits 420 ms more; shown 720 ms or longer ago fades at once.
        long remain = Math.max(0L, MIN_VISIBLE_MS - (SystemClock.uptimeMillis() - shownAt));
        host.postDelayed(() -> fadeOut(action), remain);
    }

    /** Immediately hides the gate. */
    void release() {
        // No fade and no delay. A dismiss already posted still runs its action later, and one
        // fading out now runs it at once.
        showing = false;
        if (scrim != null) {
            cancelFade();
            scrim.setVisibility(View.GONE);
        }
    }

    private void fadeOut(Runnable action) {
        if (scrim == null) {
            showing = false;
            if (action != null) action.run();
            return;
        }
        // Cleared before the fade so a show() during it sets showing again; show() cancels the
        // fade, leaves the gate visible and posts the action.
        showing = false;
        fadeAction = action;
        scrim.animate().alpha(0f).setDuration(200L).withEndAction(() -> {
            fadeAction = null;
            if (!showing && scrim != null) scrim.setVisibility(View.GONE);
            if (action != null) action.run();
        }).start();
    }

    /** Stops the gate's animation; the action of a fade-out it stops is posted, not lost. */
    private void cancelFade() {
        scrim.animate().cancel();
        if (fadeAction != null) host.post(fadeAction);
        fadeAction = null;
    }

    private void ensure(int topInset) {
        if (scrim != null) return;
        scrim = new FrameLayout(host.getContext());
        scrim.setBackgroundColor(AppTheme.BG);
        // Consumes touches so nothing underneath reacts while the gate is up.
        scrim.setClickable(true);
        scrim.setVisibility(View.GONE);

        LinearLayout column = new LinearLayout(host.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView icon = new ImageView(host.getContext());
        icon.setImageResource(R.drawable.ic_brand_logo);
        column.addView(icon, new LinearLayout.LayoutParams(ui.dp(96), ui.dp(96)));
        TextView name = new TextView(host.getContext());
        name.setText("积分贡献兑换平台");
        name.setTextColor(AppTheme.MUTED);
        name.setTextSize(13f);
        name.setIncludeFontPadding(false);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = ui.dp(6);
        column.addView(name, nameParams);

        ProgressBar progress = new ProgressBar(host.getContext());
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(
                ColorStateList.valueOf(AppTheme.AUTH_ACCENT));
        LinearLayout.LayoutParams progressParams =
                new LinearLayout.LayoutParams(ui.dp(28), ui.dp(28));
        progressParams.topMargin = ui.dp(28);
        column.addView(progress, progressParams);

        TextView hint = new TextView(host.getContext());
        hint.setText("正在进入");
        hint.setTextColor(AppTheme.FAINT);
        hint.setTextSize(12f);
        hint.setIncludeFontPadding(false);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = ui.dp(10);
        column.addView(hint, hintParams);

        scrim.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        host.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrim.setPadding(0, Math.max(0, topInset), 0, 0);
    }
}
