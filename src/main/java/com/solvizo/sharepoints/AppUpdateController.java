/*
 * Runs an in-app update flow inside a dialog that cannot be dismissed. It reads a JSON release
 * object and shows its notes, then downloads the package on a single worker thread. The package is
 * checked against its SHA-256, package name, version code and signers before it is handed to the
 * system installer. Screens switch through the phase string, and every UI change runs on the main
 * thread; the worker reports back only through post, which drops results from a stale generation.
 * The host calls show, forwards onPause and onResume so the flow can continue after a system
 * screen, and calls close to stop everything.
 */
package com.solvizo.sharepoints;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Each instance owns one dialog and one worker thread; once close has run, later show calls return
 * early.
 */
final class AppUpdateController {
    private static final int INK = 0xFF392419;
    private static final int MUTED = 0xFF856956;
    private static final int ORANGE = 0xFFEC4A16;
    /**
     * Upper bound of 100 MiB (104,857,600 bytes), checked against both the declared Content-Length
     * and the running byte count.
     */
    private static final long MAX_BYTES = 100L * 1024L * 1024L;

    private final Activity host;
    private final NativeDesign ui;
    /**
     * Main-thread handler used for the watchdog and for every UI update sent from the worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so a restarted download queues behind the previous task until that task sees
     * its generation is stale and exits.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Aborts the transfer when no bytes have arrived for 30 seconds.
    private final Runnable watchdog = new Runnable() {
        // Runs on the main thread and re-posts itself every second while a download is active; the
        // worker refreshes lastBytesAt on every chunk.
        @Override public void run() {
            if (!downloading || closed) return;
            if (SystemClock.elapsedRealtime() - lastBytesAt > 30_000L) {
                cancelTransfer();
                showFailure("网络连接暂时没有响应，请检查网络后重试。");
            } else {
                main.postDelayed(this, 1_000L);
            }
        }
    };

    /**
     * Release descriptor; versionName, notes, sha256, versionCode and url are read with opt
     * methods, so missing keys give empty strings or 0.
     */
    private JSONObject release;
    private Dialog dialog;
    private TextView title;
    private TextView description;
    private LinearLayout note;
    private LinearLayout progressPanel;
    private ProgressBar progress;
    private TextView percent;
    private TextView transfer;
    private TextView status;
    private Button primary;
    private Button secondary;
    /**
     * Set only by ready, after the hash and package checks pass; install does nothing without it.
     */
    private File verifiedFile;
    /**
     * Connection of the current transfer, shared with the main thread so cancelTransfer can
     * disconnect it.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean closed;
    /**
     * Transfer token, incremented by each startDownload and each cancel; worker code keeps its own
     * copy and stops or stays silent once the two differ.
     */
    private volatile int generation;
    /**
     * Arrival time of the last chunk on the elapsedRealtime clock, written by the worker and read
     * by the watchdog.
     */
    private volatile long lastBytesAt;
    private boolean downloading;
    private boolean waitingInstaller;
    private boolean waitingPermission;
    /**
     * True only when the activity paused while the installer or the permission screen was pending;
     * onResume acts only in that case.
     */
    private boolean leftForSystem;
    /**
     * Takes the values prompt, download, verify, ready or error.
     */
    private String phase = "prompt";

    AppUpdateController(Activity host, NativeDesign ui) {
        this.host = host;
        this.ui = ui;
    }

    /**
     * Ignored when the controller is closed, the activity is ending, or a dialog is already
     * showing, so repeated calls never stack dialogs.
     */
    void show(JSONObject updateRelease) {
        if (closed || host.isFinishing() || host.isDestroyed()
                || dialog != null && dialog.isShowing()) return;
        release = updateRelease;
        buildDialog();
        showPrompt();
    }

    /**
     * Builds every view once; later screens only change texts, listeners and visibility. It needs
     * release to be set, because the version label and the notes are read from it.
     */
    private void buildDialog() {
        dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps cannot dismiss the dialog; the only way out is the
        // secondary button, which finishes the activity.
        dialog.setCancelable(false);

        LinearLayout card = ui.vertical();
        card.setPadding(ui.dp(24), ui.dp(26), ui.dp(24), ui.dp(20));
        card.setBackground(ui.gradient(28, new int[]{0xFFFFEADC, 0xFFFFFAF5, 0xFFFFFFFF}, 0xFFFFDAC2, 1));

        LinearLayout brand = ui.horizontal();
        brand.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(host);
        logo.setImageResource(R.drawable.ic_brand_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setBackground(ui.solid(Color.WHITE, 22, 0, 0));
        logo.setClipToOutline(true);
        logo.setContentDescription("初源序 Logo");
        brand.addView(logo, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        LinearLayout brandText = ui.vertical();
        brandText.setPadding(ui.dp(12), 0, 0, 0);
        TextView product = ui.text("初源序", INK, 17, true);
        brandText.addView(product);
        TextView slogan = ui.text("每一次更新，都为更好的体验", MUTED, 10, false);
        LinearLayout.LayoutParams sloganParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sloganParams.topMargin = ui.dp(5);
        brandText.addView(slogan, sloganParams);
        brand.addView(brandText);
        card.addView(brand);

        TextView version = ui.text("全新版本  " + release.optString("versionName"), ORANGE, 11, true);
        version.setPadding(ui.dp(10), ui.dp(7), ui.dp(10), ui.dp(7));
        version.setBackground(ui.solid(0xFFFFE9DA, 10, 0, 0));
        LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        versionParams.topMargin = ui.dp(24);
        versionParams.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(version, versionParams);

        title = ui.text("发现更好的初源序", INK, 23, true);
        title.setGravity(Gravity.CENTER);
        add(card, title, 14);
        description = ui.text("新版本已准备好，更新后继续体验。", MUTED, 12, false);
        description.setGravity(Gravity.CENTER);
        add(card, description, 9);

        note = ui.vertical();
        note.setPadding(ui.dp(15), ui.dp(14), ui.dp(15), ui.dp(14));
        note.setBackground(ui.solid(0xCCFFFFFF, 14, 0xFFFFE5D1, 1));
        TextView noteTitle = ui.text("本次更新", INK, 14, true);
        note.addView(noteTitle);
        // Each point becomes a row numbered from 1.
        String[] steps = UpdateNotes.points(release.optString("notes", ""));
        for (int i = 0; i < steps.length; i++) {
            LinearLayout row = ui.horizontal();
            row.setGravity(Gravity.TOP);
            TextView number = ui.text(String.valueOf(i + 1), ORANGE, 11, true);
            number.setGravity(Gravity.CENTER);
            number.setIncludeFontPadding(false);
            number.setBackground(ui.solid(0xFFFFE9DA, 11, 0, 0));
            LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(ui.dp(22), ui.dp(22));
            numberParams.topMargin = ui.dp(1);
            row.addView(number, numberParams);
            TextView body = ui.text(steps[i], INK, 13, false);
            body.setLineSpacing(ui.dp(3), 1.08f);
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            bodyParams.leftMargin = ui.dp(9);
            row.addView(body, bodyParams);
            add(note, row, 12);
        }
        add(card, note, 20);

        progressPanel = ui.vertical();
        progressPanel.setPadding(ui.dp(16), ui.dp(18), ui.dp(16), ui.dp(16));
        progressPanel.setBackground(ui.solid(0xFFFFFFFF, 16, 0xFFFFE5D1, 1));
        LinearLayout progressHeader = ui.horizontal();
        TextView progressLabel = ui.text("更新进度", MUTED, 12, true);
        progressHeader.addView(progressLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        percent = ui.text("0%", ORANGE, 28, true);
        percent.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        progressHeader.addView(percent);
        progressPanel.addView(progressHeader);

        // A maximum of 100 lets progress values be set directly as percentages.
        progress = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(ORANGE));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFFFE8D8));
        progress.setIndeterminateTintList(ColorStateList.valueOf(ORANGE));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(8));
        progressParams.topMargin = ui.dp(15);
        progressPanel.addView(progress, progressParams);
        transfer = ui.text("正在连接下载服务…", MUTED, 11, false);
        add(progressPanel, transfer, 12);
        status = ui.text("连接成功后将显示真实下载进度", MUTED, 11, false);
        add(progressPanel, status, 6);
        progress.setContentDescription("安装包下载进度");
        add(card, progressPanel, 20);

        primary = action("下载并安装", true);
        add(card, primary, 22);
        secondary = action("暂不更新，退出 App", false);
        add(card, secondary, 8);

        TextView safety = ui.text("安全校验后安装 · 保留原有账号与数据", MUTED, 10, false);
        safety.setGravity(Gravity.CENTER);
        add(card, safety, 15);

        // The card sits in a ScrollView so long release notes stay reachable on short screens.
        ScrollView scroller = new ScrollView(host);
        scroller.setFillViewport(false);
        scroller.setVerticalScrollBarEnabled(false);
        scroller.addView(card);
        dialog.setContentView(scroller);
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.48f;
            // The width is the screen width less 40dp, capped at 360dp; for example, a 1080px
            // screen at density 3 gives min(1080 - 120, 1080) = 960px.
            params.width = Math.min(host.getResources().getDisplayMetrics().widthPixels - ui.dp(40),
                    ui.dp(360));
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
            // Cap the dialog at 82% of the screen height; the content scrolls beyond that.
            scroller.post(() -> {
                // Posted so the height is measured after layout; on a 2400px-tall screen the cap
                // works out to 1968px.
                if (!closed && scroller.getHeight() > host.getResources().getDisplayMetrics().heightPixels * 0.82f) {
                    window.setLayout(params.width,
                            (int) (host.getResources().getDisplayMetrics().heightPixels * 0.82f));
                }
            });
        }
    }

    /**
     * Adds the child at full width with a top margin given in dp.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ui.dp(topDp);
        parent.addView(child, params);
    }

    /**
     * The primary style has a larger white label on an orange gradient, and the secondary style
     * has a muted label on a transparent background; each gets a tinted ripple.
     */
    private Button action(String text, boolean primaryAction) {
        Button button = new Button(host);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(primaryAction ? 15 : 12);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTextColor(primaryAction ? Color.WHITE : MUTED);
        button.setMinHeight(ui.dp(primaryAction ? 50 : 44));
        button.setMinimumHeight(ui.dp(primaryAction ? 50 : 44));
        button.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        GradientDrawable background = primaryAction
                ? ui.gradient(15, new int[]{0xFFFF791E, 0xFFEA3B12}, 0, 0)
                : ui.solid(0x00000000, 12, 0, 0);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(primaryAction
                ? 0x30FFFFFF : 0x15EC4A16), background, null));
        return button;
    }

    /**
     * Resets to the first screen, and is also used after the user stops a download; the primary
     * button here always starts a new transfer.
     */
    private void showPrompt() {
        phase = "prompt";
        title.setText("发现更好的初源序");
        description.setText("新版本已准备好，更新后继续体验。");
        note.setVisibility(View.VISIBLE);
        progressPanel.setVisibility(View.GONE);
        primary.setText("下载并安装");
        primary.setEnabled(true);
        primary.setOnClickListener(view -> startDownload());
        secondary.setText("暂不更新，退出 App");
        secondary.setOnClickListener(view -> host.finish());
    }

    /**
     * Returns early if a download is already running. The release must carry a 64-character hex
     * SHA-256 (upper case is accepted and lowered here) and a positive versionCode; otherwise the
     * error screen is shown and the network is never touched.
     */
    private void startDownload() {
        if (closed || downloading) return;
        String expectedSha256 = release.optString("sha256").toLowerCase(Locale.ROOT);
        if (!expectedSha256.matches("[a-f0-9]{64}") || release.optInt("versionCode") <= 0) {
            showFailure("更新信息不完整，请联系管理员。");
            return;
        }
        downloading = true;
        phase = "download";
        verifiedFile = null;
        // The new generation makes any earlier transfer stale; the worker receives this value for
        // its later checks.
        int currentGeneration = ++generation;
        title.setText("美好体验，即将焕新");
        description.setText("正在为你准备新版本，请保持网络连接。");
        note.setVisibility(View.GONE);
        progressPanel.setVisibility(View.VISIBLE);
        // Stays indeterminate until the first progress post arrives with a known length.
        progress.setIndeterminate(true);
        progress.setProgress(0);
        percent.setText("连接中");
        transfer.setText("正在连接下载服务…");
        status.setText("连接成功后将显示真实下载进度");
        primary.setText("正在下载…");
        primary.setEnabled(false);
        secondary.setText("停止下载");
        // Stopping bumps the generation, so the worker's resulting failure is swallowed and the
        // prompt stays on screen.
        secondary.setOnClickListener(view -> {
            cancelTransfer();
            showPrompt();
        });
        // The idle window is restarted from now for this attempt.
        lastBytesAt = SystemClock.elapsedRealtime();
        main.removeCallbacks(watchdog);
        main.postDelayed(watchdog, 1_000L);
        worker.execute(() -> download(currentGeneration, expectedSha256));
    }

    /**
     * Runs on the worker thread. It reuses a matching cached package if one exists; otherwise it
     * streams to a per-generation .part file while hashing, then verifies the file and renames it
     * to the cache name. UI work goes only through post, and each outcome ends in ready or
     * showFailure unless the transfer has become stale.
     */
    private void download(int currentGeneration, String expectedSha256) {
        File directory = new File(host.getFilesDir(), "app-updates");
        File partial = null;
        HttpURLConnection current = null;
        try {
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("更新存储空间不可用");
            // The cache name embeds the versionCode and the expected hash, so a changed release
            // never matches an old file.
            File cached = new File(directory, "release-" + release.optInt("versionCode")
                    + "-" + expectedSha256 + ".apk");
            // Reuse a previously downloaded package when its hash still matches.
            if (cached.isFile() && expectedSha256.equals(hash(cached))) {
                // A cached file is still checked for package name, version and signers before it
                // is reused.
                validatePackage(cached);
                post(currentGeneration, () -> ready(cached));
                return;
            }
            // Named by generation, so a stale worker that is still writing never shares a file
            // with a newer one.
            partial = new File(directory, "transfer-" + currentGeneration + ".part");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            URL address = new URL(release.optString("url"));
            // Redirects are followed manually so that an https source cannot be downgraded to http.
            for (int redirects = 0; redirects <= 5; redirects++) {
                ensureActive(currentGeneration);
                String protocol = address.getProtocol();
                if (!"http".equals(protocol) && !"https".equals(protocol))
                    throw new IOException("更新地址格式不正确");
                // The connection is published before the blocking getResponseCode, so a cancel can
                // disconnect it.
                current = (HttpURLConnection) address.openConnection();
                connection = current;
                current.setConnectTimeout(12_000);
                current.setReadTimeout(15_000);
                current.setInstanceFollowRedirects(false);
                // Identity encoding keeps the bytes read equal to Content-Length, which the size
                // and completeness checks depend on.
                current.setRequestProperty("Accept-Encoding", "identity");
                current.setRequestProperty("User-Agent", "SolviZo-App-Update/1.8.0.20261130");
                int responseCode = current.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                        || responseCode == 307 || responseCode == 308) {
                    String location = current.getHeaderField("Location");
                    if (location == null || redirects == 5)
                        throw new IOException("更新地址跳转异常");
                    // Location may be relative and is resolved against the current URL; a move
                    // from http to https is allowed, but https may not move to anything else.
                    address = new URL(address, location);
                    if ("https".equals(protocol) && !"https".equals(address.getProtocol()))
                        throw new IOException("更新连接不安全");
                    current.disconnect();
                    continue;
                }
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException(responseCode == HttpURLConnection.HTTP_NOT_FOUND
                            ? "更新包暂时不可用，请联系管理员"
                            : "下载服务暂不可用（" + responseCode + "）");
                }
                break;
            }
            if (current == null) throw new IOException("无法连接下载服务");
            // The length is -1 when the server sends none; the exact-size check is then skipped
            // and progress stays indeterminate.
            long length = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? current.getContentLengthLong() : current.getContentLength();
            if (length > MAX_BYTES) throw new IOException("更新包大小异常，请联系管理员");
            long startedAt = SystemClock.elapsedRealtime();
            long received = 0;
            long lastProgressAt = 0;
            try (InputStream input = current.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    ensureActive(currentGeneration);
                    if (read == 0) continue;
                    received += read;
                    if (received > MAX_BYTES) throw new IOException("更新包大小异常，请联系管理员");
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    long now = SystemClock.elapsedRealtime();
                    lastBytesAt = now;
                    long elapsed = now - startedAt;
                    // The whole transfer is also capped at ten minutes; the SocketTimeoutException
                    // maps to the timeout message below.
                    if (elapsed > 600_000L) throw new SocketTimeoutException();
                    // Progress is posted at most every 200 ms, plus once on the final chunk;
                    // received is copied into a final local for the lambda.
                    if (now - lastProgressAt >= 200L || received == length) {
                        long snapshotBytes = received;
                        post(currentGeneration, () -> updateProgress(snapshotBytes, length, elapsed));
                        lastProgressAt = now;
                    }
                }
                // Forces the written bytes to storage before the file is inspected and renamed.
                output.getFD().sync();
            }
            ensureActive(currentGeneration);
            // Under 1 KiB counts as incomplete, as does any mismatch with a declared length; for
            // example, 4,000,000 of 5,000,000 bytes fails here.
            if (received < 1_024 || length > 0 && received != length)
                throw new IOException("下载未完成，请重新下载");
            // Switching to the verify phase turns any still-queued progress posts into no-ops.
            post(currentGeneration, () -> {
                phase = "verify";
                percent.setText("100%");
                progress.setIndeterminate(false);
                progress.setProgress(100);
                title.setText("下载完成，正在安全校验");
                status.setText("正在核对文件与应用签名，请稍候…");
                primary.setText("安全校验中…");
            });
            // The digest was fed chunk by chunk during the download, so the file is not read a
            // second time.
            String actualSha256 = hex(digest.digest());
            if (!expectedSha256.equals(actualSha256)) throw new IOException("安装包校验未通过，请重新下载");
            validatePackage(partial);
            ensureActive(currentGeneration);
            if (cached.exists() && !cached.delete()) throw new IOException("无法替换旧更新包");
            if (!partial.renameTo(cached)) throw new IOException("保存更新包失败，请检查存储空间");
            // Cleared so that finally does not delete the file that is now the cache.
            partial = null;
            post(currentGeneration, () -> ready(cached));
        } catch (Exception error) {
            // Stale or closed transfers fail silently; the exception thrown by ensureActive also
            // lands here.
            if (!closed && currentGeneration == generation) {
                Log.w("AppUpdate", "Transfer failed: " + error.getClass().getSimpleName());
                String message = error instanceof SocketTimeoutException
                        ? "下载连接超时，请检查网络后重试。" : error.getMessage();
                post(currentGeneration, () -> showFailure(message == null || message.isEmpty()
                        ? "下载暂时中断，请检查网络后重试。" : message));
            }
        } finally {
            // Runs on every path; partial is null after a cache hit or a successful rename, so
            // only failed transfers lose their file.
            if (current != null) current.disconnect();
            // Clears the shared connection only if no newer transfer now owns the field.
            if (currentGeneration == generation) connection = null;
            if (partial != null) partial.delete();
        }
    }

    /**
     * Ignored outside the download phase. Example: 5,242,880 of 20,971,520 bytes after 2,000 ms
     * gives 25%, a speed of 2,621,440 B/s shown as 2.5 MB/s, and 15,728,640 / 2,621,440 = 6
     * seconds left; Math.max keeps the estimate at 1 second or more.
     */
    private void updateProgress(long received, long total, long elapsed) {
        if (!"download".equals(phase)) return;
        progress.setIndeterminate(total <= 0);
        int value = total > 0 ? (int) Math.min(100L, received * 100L / total) : 0;
        progress.setProgress(value);
        percent.setText(total > 0 ? value + "%" : "下载中");
        transfer.setText(formatBytes(received) + (total > 0 ? " / " + formatBytes(total) : " · 已下载"));
        long speed = elapsed > 0 ? received * 1_000L / elapsed : 0;
        status.setText(speed > 0
                ? formatBytes(speed) + "/s" + (total > received
                ? " · 约剩 " + Math.max(1L, (total - received) / speed) + " 秒" : " · 即将完成")
                : "正在接收更新文件…");
    }

    /**
     * Main-thread end of a successful transfer. It stops the watchdog, records the file and opens
     * the installer at once, leaving the primary button for retries.
     */
    private void ready(File file) {
        downloading = false;
        main.removeCallbacks(watchdog);
        verifiedFile = file;
        phase = "ready";
        title.setText("新版本已准备就绪");
        description.setText("下载与安全校验已完成，确认安装即可更新。");
        progressPanel.setVisibility(View.VISIBLE);
        note.setVisibility(View.GONE);
        progress.setIndeterminate(false);
        progress.setProgress(100);
        percent.setText("100%");
        transfer.setText(formatBytes(file.length()) + " · 下载完成");
        status.setText("文件与应用签名校验通过");
        primary.setText("安装新版本");
        primary.setEnabled(true);
        primary.setOnClickListener(view -> install());
        secondary.setText("稍后安装，退出 App");
        secondary.setOnClickListener(view -> host.finish());
        install();
    }

    /**
     * Does nothing while a system screen is already pending, so taps and onResume cannot launch it
     * twice. On Android 8.0 and later, without permission to install unknown apps, it opens that
     * settings page for this package instead, and onResume retries.
     */
    private void install() {
        if (closed || verifiedFile == null || !verifiedFile.isFile()
                || waitingInstaller || waitingPermission) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !host.getPackageManager().canRequestPackageInstalls()) {
                waitingPermission = true;
                leftForSystem = false;
                description.setText("请允许初源序安装更新，返回后将继续安装。");
                host.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + host.getPackageName())));
                return;
            }
            // The file is shared as a content URI whose authority is the package name plus
            // .updates; the read grant flag and the clip data let the installer open it.
            Uri uri = FileProvider.getUriForFile(host, host.getPackageName() + ".updates",
                    verifiedFile);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("App update", uri));
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            // Set before launch, so the next pause and resume are read as the installer's return.
            waitingInstaller = true;
            leftForSystem = false;
            host.startActivity(intent);
        } catch (Exception ignored) {
            waitingPermission = false;
            waitingInstaller = false;
            description.setText("未能打开系统安装界面，请点击安装按钮重试。");
        }
    }

    /**
     * Records that the activity really went to the background after a system screen was launched.
     */
    void onPause() {
        if (waitingInstaller || waitingPermission) leftForSystem = true;
    }

    /**
     * Acts only on a resume that follows that pause. After the permission screen, it installs if
     * permission is now granted and otherwise explains what is needed; after the installer, it
     * clears the wait and points to the install button, keeping the saved file.
     */
    void onResume() {
        if (!leftForSystem || closed) return;
        leftForSystem = false;
        if (waitingPermission) {
            waitingPermission = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !host.getPackageManager().canRequestPackageInstalls()) {
                description.setText("安装包已保存。允许安装更新后即可继续，无需重复下载。");
            } else {
                install();
            }
        } else if (waitingInstaller) {
            waitingInstaller = false;
            description.setText("安装包已保存，点击下方按钮继续安装，无需重复下载。");
        }
    }

    /**
     * Shared error screen; it stops the watchdog and offers a fresh download. Callers that end a
     * live transfer, such as the watchdog, call cancelTransfer first.
     */
    private void showFailure(String message) {
        downloading = false;
        phase = "error";
        main.removeCallbacks(watchdog);
        title.setText("更新暂时中断");
        description.setText("不用担心，检查后可以重新尝试。");
        progressPanel.setVisibility(View.VISIBLE);
        note.setVisibility(View.GONE);
        progress.setIndeterminate(false);
        percent.setText("可重试");
        transfer.setText(message);
        status.setText("原有账号与数据不会受影响");
        primary.setText("重新下载");
        primary.setEnabled(true);
        primary.setOnClickListener(view -> startDownload());
        secondary.setText("暂不更新，退出 App");
        secondary.setOnClickListener(view -> host.finish());
    }

    // Runs the action on the main thread only if the transfer it belongs to is still current.
    private void post(int currentGeneration, Runnable action) {
        // The checks run when the action executes on the main thread, not when it is queued.
        main.post(() -> {
            if (closed || currentGeneration != generation
                    || host.isFinishing() || host.isDestroyed()) return;
            action.run();
        });
    }

    /**
     * Called between redirects and between chunks; it also stops on the interrupt sent by
     * shutdownNow. Its IOException is swallowed by download's catch, because by then the
     * generation has moved on or the controller is closed.
     */
    private void ensureActive(int currentGeneration) throws IOException {
        if (closed || currentGeneration != generation || Thread.currentThread().isInterrupted())
            throw new IOException("下载已停止");
    }

    /**
     * Bumping generation first makes the worker's next ensureActive fail and its posts become
     * no-ops. Disconnect runs on its own thread because this is called on the main thread and
     * closing a connection can block; closing it also ends the worker's pending read.
     */
    private void cancelTransfer() {
        generation++;
        downloading = false;
        main.removeCallbacks(watchdog);
        HttpURLConnection current = connection;
        connection = null;
        if (current != null) new Thread(current::disconnect, "update-disconnect").start();
    }

    /**
     * Streams the file in 64 KiB chunks and returns the lower-case hex SHA-256, the same form as
     * the expected value.
     */
    private String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Two lower-case hex digits per byte, so a 32-byte SHA-256 becomes 64 characters.
     */
    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte item : value) builder.append(String.format(Locale.ROOT, "%02x", item));
        return builder.toString();
    }

    /**
     * Below 1 MiB it shows whole KB, otherwise MB with one decimal: 512,000 bytes gives 500 KB and
     * 1,572,864 bytes gives 1.5 MB.
     */
    private static String formatBytes(long value) {
        return value < 1024L * 1024L ? String.format(Locale.CHINA, "%.0f KB", value / 1024f)
                : String.format(Locale.CHINA, "%.1f MB", value / 1048576f);
    }

    // Accepts the package only if it is this app, has the expected version code and the installed signers.
    private void validatePackage(File file) throws Exception {
        PackageManager manager = host.getPackageManager();
        // Android 9 and later read signers from signingInfo, and older versions from the legacy
        // signatures field; the same flag is used for both packages, so the arrays are compared
        // like for like.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(host.getPackageName(), flags);
        if (downloaded == null || !host.getPackageName().equals(downloaded.packageName))
            throw new IOException("安装包不属于初源序，请联系管理员");
        long downloadedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? downloaded.getLongVersionCode() : downloaded.versionCode;
        // The version must equal the release versionCode exactly, not merely be newer.
        if (downloadedCode != release.optInt("versionCode"))
            throw new IOException("安装包版本不匹配，请联系管理员");
        Signature[] downloadedSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (downloaded.signingInfo == null ? null : downloaded.signingInfo.getApkContentsSigners())
                : downloaded.signatures;
        Signature[] installedSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (installed.signingInfo == null ? null : installed.signingInfo.getApkContentsSigners())
                : installed.signatures;
        // Arrays.equals compares signers one by one in order; a missing list on either side fails.
        if (downloadedSignatures == null || installedSignatures == null
                || !Arrays.equals(downloadedSignatures, installedSignatures))
            throw new IOException("安装包签名不匹配，请联系管理员");
    }

    /**
     * Sets closed first, so queued posts, the watchdog and the worker all stop; shutdownNow
     * interrupts the worker, which ensureActive checks. After this the controller cannot be
     * reused, because show returns early.
     */
    void close() {
        closed = true;
        cancelTransfer();
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
