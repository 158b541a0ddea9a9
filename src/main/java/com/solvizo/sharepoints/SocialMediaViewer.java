/*
 * Fetches chat attachments from the API server and shows them in full-screen dialogs: single
 * images and a swipeable gallery with pinch zoom, PDFs page by page, text in a scroll view, and
 * other types through an app chooser. Every download, bitmap decode and PDF page render runs on
 * one shared single-thread executor, and results return to the UI through runOnUiThread, so
 * background work finishes in submission order. Downloads send the session token only when the
 * URL's host and port match the API base URL, stop past 25 MB and check an optional SHA-256.
 * Images are saved to the media store on Android 10 and later; other saves use a create-document
 * request whose bytes wait in a field until the host activity passes the result to onResult.
 */
package com.solvizo.sharepoints;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must forward its activity results to onResult, or documents requested through
 * saveDocument are never written.
 */
final class SocialMediaViewer {
    /**
     * Request code for the create-document intent; onResult returns false for any other code so
     * the host can route it elsewhere.
     */
    static final int SAVE_DOCUMENT = 9281;
    /**
     * One static worker shared by every instance: a queued gallery load, download or PDF page
     * render waits for those before it, and a renderer close queued here never overlaps a page
     * render on it.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private final Activity activity;
    /**
     * Bytes waiting for the user to pick a destination; only one save can be pending, so a second
     * saveDocument before the result replaces the first.
     */
    private byte[] pendingSave;

    SocialMediaViewer(Activity activity) { this.activity = activity; }
    /**
     * Converts density-independent pixels to pixels with rounding: 46 at density 2.75 gives 126.5,
     * which rounds to 127.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * Dark rounded button for the image and PDF viewers; labels starting with the save word or
     * equal to the back word also get a 20-size icon from AppIcons.
     */
    private Button viewerButton(String text) {
        NativeDesign design = new NativeDesign(activity); Button button = design.outline(text); button.setTextColor(Color.WHITE);
        button.setTextSize(13); button.setMinHeight(dp(46)); button.setPadding(dp(12), dp(10), dp(12), dp(10));
        button.setBackground(design.solid(0xFF282D35, 12, 0xFF41464F, 1));
        if (text.startsWith("保存") || text.equals("返回")) {
            AppIcons.decorate(button, text, 20);
        }
        return button;
    }
    /**
     * The label is copied into the content description only once, so later setText calls, as on
     * the position counter, leave the description unchanged.
     */
    private TextView galleryAction(String text) {
        TextView action = new TextView(activity);
        action.setText(text);
        action.setTextColor(0xFFFFFFFF);
        action.setTextSize(14);
        action.setGravity(Gravity.CENTER);
        action.setMinHeight(dp(48));
        action.setPadding(dp(16), 0, dp(16), 0);
        action.setContentDescription(text);
        return action;
    }
    private void toast(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }
    /**
     * Uses fileName unless it is missing or the literal string "null"; otherwise it uses the
     * message text with a leading bracketed file tag and one optional space removed. Slashes,
     * backslashes and control characters become underscores, so the name stays one path segment:
     * "a/b.txt" becomes "a_b.txt". An empty result falls back to the default name.
     */
    private String name(JSONObject item) {
        String fileName = item.optString("fileName", "");
        if (fileName.isEmpty() || fileName.equals("null")) {
            fileName = item.optString("text", "附件").replaceFirst("^\\[文件] ?", "");
        }
        fileName = fileName.replaceAll("[\\\\/\\p{Cntrl}]", "_");
        return fileName.isEmpty() ? "附件" : fileName;
    }

    /**
     * Revoked items do nothing, and an empty resolved URL only shows a toast. Otherwise the
     * attachment is downloaded in the background and shown as an image or as a file, depending on
     * type. The loading dialog is dismissed on the UI thread on both success and failure.
     */
    void open(ApiClient api, JSONObject item) {
        String type = item.optString("type");
        if (item.optBoolean("revoked")) return;
        String url = FriendsApi.resolveMediaUrl(api, item.optString("mediaUrl"));
        if (url.isEmpty()) { toast("附件不存在"); return; }
        Dialog loading = AppDialogs.loading(activity, "正在加载原文件…");
        IO.execute(() -> {
            try {
                URL target = new URL(url); URL apiUrl = new URL(api.baseUrl());
                // The bearer token is sent only when the media URL has the same host and port as
                // the API base URL. URL.getPort returns -1 when no port is written, so a URL
                // without a port and the same URL with ":443" count as different.
                if (!target.getHost().equals(apiUrl.getHost()) || target.getPort() != apiUrl.getPort()) throw new IOException("附件地址无效");
                HttpURLConnection connection = (HttpURLConnection) target.openConnection();
                connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
                connection.setRequestProperty("Authorization", "Bearer " + api.sessionToken());
                // Reads in 16 KB chunks and aborts as soon as the total would pass 26214400 bytes
                // (25 × 1024 × 1024), so an oversized body is never fully buffered. The connection
                // is closed in every case.
                final byte[] bytes; try (InputStream raw = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[16384]; int read; while((read = raw.read(buffer)) != -1) { if (output.size() + read > 26214400) throw new IOException("附件超过二十五 MB"); output.write(buffer, 0, read); }
                    bytes = output.toByteArray();
                } finally { connection.disconnect(); }
                // An absent or "null" fileSha256 skips the check; otherwise the value must exactly
                // equal the lowercase hex digest from hex.
                String expectedHash = item.optString("fileSha256", "");
                if (!expectedHash.isEmpty() && !expectedHash.equals("null") && !expectedHash.equals(hex(MessageDigest.getInstance("SHA-256").digest(bytes)))) throw new IOException("文件完整性校验失败，请重新下载");
                // When no mimeType is given, images fall back to image/jpeg and other files to
                // application/octet-stream.
                activity.runOnUiThread(() -> { loading.dismiss(); if ("image".equals(type)) showImage(bytes, name(item), item.optString("mimeType", "image/jpeg")); else showFile(bytes, name(item), item.optString("mimeType", "application/octet-stream")); });
            } catch (Exception exception) {
                // Any failure ends here, including the host check, the size cap and a hash
                // mismatch. It shows the exception's message, or a retry hint when the message is
                // null.
                activity.runOnUiThread(() -> { loading.dismiss(); toast("无法读取附件：" + (exception.getMessage() == null ? "请重试" : exception.getMessage())); });
            }
        });
    }

    /**
     * Two lowercase hex digits per byte; the 0xff mask turns byte -1 into 255, which prints as
     * "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder(); for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xff)); return output.toString();
    }

    /**
     * Opens a full-screen gallery over an array of image items, starting at firstIndex; a null or
     * empty array opens nothing. Each image is downloaded in full by readOriginal and decoded off
     * the UI thread. The arrows, swipes and the save button all act on the current index.
     */
    void openGallery(ApiClient api, JSONArray images, int firstIndex) {
        if (images == null || images.length() == 0) return;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF101318);

        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(4), dp(8), dp(4), dp(4));
        TextView back = galleryAction("返回");
        TextView position = galleryAction("");
        TextView save = galleryAction("保存原图");
        back.setOnClickListener(ignored -> dialog.dismiss());
        toolbar.addView(back);
        // Zero width with weight 1 lets the position counter fill the space between back and save.
        toolbar.addView(position, new LinearLayout.LayoutParams(0, dp(48), 1));
        toolbar.addView(save);
        root.addView(toolbar);

        FrameLayout content = new FrameLayout(activity);
        // Zero height with weight 1 gives the image area all the height the two bars leave.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout navigation = new LinearLayout(activity);
        navigation.setGravity(Gravity.CENTER_VERTICAL);
        navigation.setPadding(dp(12), dp(6), dp(12), dp(14));
        TextView previous = galleryAction("上一张");
        TextView next = galleryAction("下一张");
        navigation.addView(previous, new LinearLayout.LayoutParams(0, dp(48), 1));
        navigation.addView(next, new LinearLayout.LayoutParams(0, dp(48), 1));
        root.addView(navigation);

        // Clamps the start into range: with five images, 7 becomes 4 and -2 becomes 0. One-element
        // arrays let the lambdas below change these values.
        int[] index = new int[]{Math.max(0, Math.min(firstIndex, images.length() - 1))};
        // Bumped on every load and on dismiss so that results of stale loads are dropped.
        final int[] load = new int[1];
        // Bytes of the image now on screen, and the only bytes save writes. They are cleared when
        // a new load starts, so save cannot write the previous picture.
        final byte[][] currentOriginal = new byte[1][];
        // Set on dismiss; background results that arrive afterwards are ignored.
        final boolean[] cancelled = new boolean[]{false};
        // Held in an array so the lambda can call itself for retry and for swipe navigation.
        final Runnable[] render = new Runnable[1];
        render[0] = () -> {
            // Takes a fresh token. Only the load whose token still equals load[0] may touch the
            // views, so pressing next twice quickly shows only the last image.
            int expected = ++load[0];
            int selected = index[0];
            JSONObject item = images.optJSONObject(selected);
            if (item == null) return;
            currentOriginal[0] = null;
            save.setEnabled(false); save.setAlpha(.4f);
            // The arrows are disabled and dimmed at the ends; with one image both are off.
            previous.setEnabled(selected > 0); previous.setAlpha(selected > 0 ? 1f : .3f);
            next.setEnabled(selected < images.length() - 1); next.setAlpha(selected < images.length() - 1 ? 1f : .3f);
            position.setText((selected + 1) + " / " + images.length());
            content.removeAllViews();
            TextView loading = galleryAction("正在加载原图…");
            content.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48), Gravity.CENTER));
            // item and expected are captured, so a later index change does not alter what this
            // task fetches or how its result is judged.
            IO.execute(() -> {
                try {
                    byte[] bytes = readOriginal(api, item);
                    // The first decode pass reads only the dimensions.
                    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    // Doubles inSampleSize until the longer side is at most 3000: an 8000×6000
                    // image goes 8000, 4000, 2000 and ends at 4. Undecodable data leaves outWidth
                    // at -1, so the loop ends at once and the full decode returns null.
                    bounds.inSampleSize = 1;
                    while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 3000) bounds.inSampleSize *= 2;
                    bounds.inJustDecodeBounds = false;
                    Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    if (image == null) throw new IOException("暂不支持预览这种图片");
                    activity.runOnUiThread(() -> {
                        // Drops results from a superseded load or a closed gallery.
                        if (cancelled[0] || expected != load[0]) return;
                        currentOriginal[0] = bytes; content.removeAllViews();
                        ZoomImage zoom = new ZoomImage(activity, image);
                        zoom.setContentDescription("第 " + (selected + 1) + " 张图片，可双指放大，左右滑动切换");
                        // Swipe callbacks share the arrow logic and re-enter render with the new
                        // index.
                        zoom.previous = () -> { if (index[0] > 0) { index[0]--; render[0].run(); } };
                        zoom.next = () -> { if (index[0] < images.length() - 1) { index[0]++; render[0].run(); } };
                        content.addView(zoom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        save.setEnabled(true); save.setAlpha(1f);
                    });
                } catch (Exception exception) {
                    activity.runOnUiThread(() -> {
                        if (cancelled[0] || expected != load[0]) return;
                        // The loading label turns into a retry control that reloads the current
                        // index with a new token.
                        loading.setText("图片加载失败，点击重试");
                        loading.setOnClickListener(ignored -> render[0].run());
                        toast("无法加载图片，请检查网络后重试");
                    });
                }
            });
        };
        previous.setOnClickListener(ignored -> { if (index[0] > 0) { index[0]--; render[0].run(); } });
        next.setOnClickListener(ignored -> { if (index[0] < images.length() - 1) { index[0]++; render[0].run(); } });
        // Save does nothing until the current image has finished loading; the item is read again
        // here for its name and type.
        save.setOnClickListener(ignored -> {
            JSONObject item = images.optJSONObject(index[0]);
            if (currentOriginal[0] != null && item != null) saveImage(currentOriginal[0], name(item), item.optString("mimeType", "image/jpeg"));
        });
        dialog.setOnDismissListener(ignored -> { cancelled[0] = true; load[0]++; currentOriginal[0] = null; });
        dialog.setContentView(root);
        dialog.show();
        render[0].run();
    }

    /**
     * Blocking download for the gallery's IO task, with the same host and port check, 25 MB cap
     * and optional hash check as open. Redirects are not followed, so the request with the token
     * goes only to the checked host. Failures are thrown to the caller.
     */
    private byte[] readOriginal(ApiClient api, JSONObject item) throws Exception {
        URL target = new URL(FriendsApi.resolveMediaUrl(api, item.optString("mediaUrl"))); URL apiUrl = new URL(api.baseUrl());
        if (!target.getHost().equals(apiUrl.getHost()) || target.getPort() != apiUrl.getPort()) throw new IOException("附件地址无效");
        HttpURLConnection connection = (HttpURLConnection) target.openConnection(); connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + api.sessionToken());
        try (InputStream raw = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384]; int read; while((read = raw.read(buffer)) != -1) { if (output.size() + read > 26214400) throw new IOException("附件超过二十五 MB"); output.write(buffer, 0, read); }
            byte[] bytes = output.toByteArray();
            String expectedHash = item.optString("fileSha256", "");
            if (!expectedHash.isEmpty() && !expectedHash.equals("null") && !expectedHash.equals(hex(MessageDigest.getInstance("SHA-256").digest(bytes)))) throw new IOException("文件完整性校验失败");
            return bytes;
        } finally { connection.disconnect(); }
    }

    /**
     * Decodes on the UI thread with the same 3000-pixel sample sizing as the gallery; bytes that
     * do not decode go to saveDocument instead. Save writes the original bytes, not the possibly
     * downsampled bitmap.
     */
    private void showImage(byte[] bytes, String fileName, String mimeType) {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        bounds.inSampleSize = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 3000) bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false; Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (image == null) { toast("图片格式无法预览，可以保存后查看"); saveDocument(bytes, fileName, mimeType); return; }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(15,19,27));
        LinearLayout bar = new LinearLayout(activity); bar.setPadding(dp(12),dp(12),dp(12),dp(8)); bar.setGravity(Gravity.CENTER_VERTICAL);
        Button close = viewerButton("返回"); close.setOnClickListener(v -> dialog.dismiss()); bar.addView(close);
        TextView title = new TextView(activity); title.setText("双指缩放 · 双击缩放"); title.setTextSize(12); title.setMaxLines(2); title.setTextColor(Color.WHITE); title.setGravity(Gravity.CENTER); bar.addView(title, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
        Button save = viewerButton("保存原图"); save.setOnClickListener(v -> saveImage(bytes, fileName, mimeType)); bar.addView(save); root.addView(bar);
        ZoomImage zoom = new ZoomImage(activity, image); zoom.setContentDescription("聊天原图，可双指放大"); root.addView(zoom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        dialog.setContentView(root); dialog.show();
    }

    /**
     * Before Android 10 this goes through the create-document picker. From Android 10 on, a media
     * store row is inserted with IS_PENDING 1, written, then set to 0, so the image appears only
     * when complete; any failure deletes the row. Non-image MIME types are stored as image/jpeg.
     */
    private void saveImage(byte[] bytes, String fileName, String mimeType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { saveDocument(bytes, fileName, mimeType); return; }
        Uri created = null;
        try {
            ContentValues values = new ContentValues(); values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName); values.put(MediaStore.Images.Media.MIME_TYPE, mimeType.startsWith("image/") ? mimeType : "image/jpeg"); values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/SharePoints"); values.put(MediaStore.Images.Media.IS_PENDING, 1);
            created = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); if (created == null) throw new IOException();
            try (OutputStream stream = activity.getContentResolver().openOutputStream(created)) { if (stream == null) throw new IOException(); stream.write(bytes); }
            values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0); activity.getContentResolver().update(created, values, null, null);
            toast("原图已保存到相册");
        } catch (Exception exception) { if (created != null) activity.getContentResolver().delete(created, null, null); toast("保存失败，请重试"); }
    }

    /**
     * A missing, "null" or generic MIME type is replaced. The guess from the name comes first, and
     * the extension lookup wins when it knows the extension, so "report.pdf" becomes
     * application/pdf.
     */
    private void showFile(byte[] bytes, String fileName, String mimeType) {
        String guessed = URLConnection.guessContentTypeFromName(fileName);
        if (mimeType.isEmpty() || mimeType.equals("null") || mimeType.equals("application/octet-stream")) {
            mimeType = guessed == null ? "application/octet-stream" : guessed;
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            String extensionType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
            if (extensionType != null) mimeType = extensionType;
        }
        // Effectively final copy of the resolved type, for use in the lambdas.
        String openType = mimeType;
        new AppDialogs.Builder(activity).setIcon(R.drawable.ic_friends_attach_file).setTitle(fileName).setMessage(Formatter.formatFileSize(activity, bytes.length) + " · 原始文件")
            .setPositiveButton("打开", (dialog, which) -> {
                String error = "打开失败，请保存后重试";
                try {
                    // Each open writes into a new timestamped cache folder; if the folder cannot
                    // be created, the generic error toast appears.
                    File cacheDirectory = new File(activity.getCacheDir(), "chat-files/" + System.currentTimeMillis()); if (!cacheDirectory.mkdirs()) throw new IOException();
                    File file = new File(cacheDirectory, fileName); try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
                    // PDF and text open in the app. Other types go to a chooser with a
                    // FileProvider content URI, and the read grant lets the chosen app read the
                    // file.
                    if ("application/pdf".equals(openType)) showPdf(file, bytes, fileName);
                    else if (openType.startsWith("text/")) showText(bytes, fileName, openType);
                    else {
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", file);
                        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, openType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(Intent.createChooser(open, "打开文件"));
                    }
                    // Returning skips the toast below. ActivityNotFoundException gets its own
                    // message; every other failure, including showPdf rejecting the file, keeps
                    // the generic one.
                    return;
                } catch (ActivityNotFoundException exception) { error = "手机暂无支持该格式的应用，请保存后使用对应应用打开"; } catch (Exception ignored) {}
                toast(error);
            }).setNeutralButton("保存到文件", (dialog, which) -> saveDocument(bytes, fileName, openType)).setNegativeButton("取消", null).show();
    }

    /**
     * Defaults to UTF-8 and switches to UTF-16 only on a little- or big-endian byte order mark.
     * Only the first 300000 bytes are decoded, and a note is appended when the file is longer. If
     * building the dialog throws, the bytes go to saveDocument instead.
     */
    private void showText(byte[] bytes, String fileName, String mimeType) {
        Charset charset = Charset.forName("UTF-8");
        if (bytes.length > 1 && bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xfe) charset = Charset.forName("UTF-16LE");
        else if (bytes.length > 1 && bytes[0] == (byte) 0xfe && bytes[1] == (byte) 0xff) charset = Charset.forName("UTF-16BE");
        try {
            String text = new String(bytes, 0, Math.min(bytes.length, 300_000), charset);
            ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false);
            TextView view = new TextView(activity); view.setText(text + (bytes.length > 300_000 ? "\n…文件较大，请保存后查看完整内容" : "")); view.setTextSize(15); view.setTextColor(AppTheme.TEXT); view.setPadding(24,16,24,16); view.setTextIsSelectable(true); scroll.addView(view);
            new AppDialogs.Builder(activity).setIcon(R.drawable.ic_friends_attach_file).setTitle(fileName).setView(scroll).setPositiveButton("关闭", null).setNeutralButton("保存原文件", (dialog, which) -> saveDocument(bytes, fileName, mimeType)).show();
        } catch (Exception exception) { saveDocument(bytes, fileName, mimeType); }
    }

    /**
     * Shows one page at a time in a zoomable view, with previous and next buttons. The renderer
     * and descriptor stay open while the dialog lives. Failures before the dialog exists close
     * both and throw, and showFile turns that into a toast.
     */
    private void showPdf(File file, byte[] bytes, String fileName) throws IOException {
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer; try { renderer = new PdfRenderer(descriptor); } catch (Exception exception) { descriptor.close(); throw new IOException("PDF 无法预览", exception); }
        if (renderer.getPageCount() == 0) { renderer.close(); descriptor.close(); throw new IOException("PDF 没有页面"); }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen); LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(35,39,46));
        LinearLayout bar = new LinearLayout(activity); bar.setPadding(dp(12),dp(12),dp(12),dp(8)); bar.setGravity(Gravity.CENTER_VERTICAL); Button close = viewerButton("返回"); close.setOnClickListener(v -> dialog.dismiss()); bar.addView(close);
        TextView pageText = new TextView(activity); pageText.setTextColor(Color.WHITE); pageText.setGravity(Gravity.CENTER); bar.addView(pageText, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
        Button save = viewerButton("保存原文件"); save.setOnClickListener(v -> saveDocument(bytes, fileName, "application/pdf")); bar.addView(save); root.addView(bar);
        FrameLayout container = new FrameLayout(activity); root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        LinearLayout nav = new LinearLayout(activity); Button previous = viewerButton("上一页"); Button next = viewerButton("下一页"); nav.addView(previous, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); nav.addView(next, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); root.addView(nav);
        // rendering blocks a second render while one page is in progress, because render and both
        // arrows check it; closed stops UI work after dismiss.
        final int[] page = new int[]{0}; final boolean[] rendering = new boolean[]{false}; final boolean[] closed = new boolean[]{false};
        Runnable render = () -> {
            if (rendering[0] || closed[0]) return; rendering[0] = true; int current = page[0]; pageText.setText((current + 1) + " / " + renderer.getPageCount()); previous.setEnabled(current > 0); next.setEnabled(current < renderer.getPageCount() - 1);
            // Scales the page to fit within 1400×2000: a 612×792 page gets min(2.29, 2.53), about
            // 2.29, and becomes 1400×1811. The bitmap is filled white so the page sits on white,
            // not on the dialog's dark background. A failure leaves the result null and only shows
            // a toast; rendering is cleared either way so the arrows work again.
            IO.execute(() -> { Bitmap rendered = null; try (PdfRenderer.Page pdfPage = renderer.openPage(current)) { float scale = Math.min(1400f / pdfPage.getWidth(), 2000f / pdfPage.getHeight()); rendered = Bitmap.createBitmap(Math.max(1,(int)(pdfPage.getWidth()*scale)), Math.max(1,(int)(pdfPage.getHeight()*scale)), Bitmap.Config.ARGB_8888); rendered.eraseColor(Color.WHITE); pdfPage.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); } catch (Exception ignored) {} Bitmap result = rendered; activity.runOnUiThread(() -> { rendering[0] = false; if (closed[0]) return; if (result == null) { toast("当前 PDF 页面无法预览"); return; } container.removeAllViews(); ZoomImage zoom = new ZoomImage(activity, result); zoom.setContentDescription("PDF 第 " + (current + 1) + " 页，可双指缩放"); container.addView(zoom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); }); });
        };
        previous.setOnClickListener(v -> { if (!rendering[0] && page[0] > 0) { page[0]--; render.run(); } });
        next.setOnClickListener(v -> { if (!rendering[0] && page[0] < renderer.getPageCount() - 1) { page[0]++; render.run(); } });
        // The close is queued on the same single worker, so it runs after any page render already
        // submitted.
        dialog.setOnDismissListener(v -> { closed[0]=true; IO.execute(() -> { renderer.close(); try { descriptor.close(); } catch (IOException ignored) {} }); });
        dialog.setContentView(root); dialog.show(); render.run();
    }

    /**
     * Keeps the bytes and asks the user where to create the document; onResult writes them. A
     * literal "null" type becomes application/octet-stream.
     */
    private void saveDocument(byte[] bytes, String fileName, String mimeType) {
        pendingSave = bytes;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mimeType.equals("null") ? "application/octet-stream" : mimeType).putExtra(Intent.EXTRA_TITLE, fileName);
        activity.startActivityForResult(intent, SAVE_DOCUMENT);
    }

    /**
     * Returns true for the save request code whatever the outcome. pendingSave is cleared first,
     * so a cancelled picker discards the bytes and a later result cannot reuse them.
     */
    boolean onResult(int request, int result, Intent data) {
        if (request != SAVE_DOCUMENT) return false; byte[] bytes = pendingSave; pendingSave = null;
        if (result == Activity.RESULT_OK && data != null && data.getData() != null && bytes != null) {
            try (OutputStream output = activity.getContentResolver().openOutputStream(data.getData())) { if(output==null) throw new IOException(); output.write(bytes); toast("已保存原文件"); } catch (Exception ignored) { toast("文件保存失败"); }
        }
        return true;
    }

    /**
     * Image view driven by a matrix, with pinch zoom from 1× to 6× of the fitted size, a
     * double-tap toggle, panning, and horizontal swipes that call previous or next when the view
     * is not zoomed in.
     */
    private static final class ZoomImage extends ImageView {
        final ScaleGestureDetector scale;
        final GestureDetector gesture;
        final Matrix matrix = new Matrix();
        final Bitmap bitmap;
        /**
         * zoom is relative to the fitted scale set by fit, not to bitmap pixels. lastX and lastY
         * hold the previous event for panning, startX and startY the down point for swipes, and
         * multiple records whether a second finger touched during this gesture.
         */
        float zoom = 1f, lastX, lastY, startX, startY; boolean multiple;
        /**
         * Left null in the single-image and PDF viewers, which also lets a plain drag pan there.
         */
        Runnable previous, next;

        ZoomImage(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            setImageBitmap(bitmap);
            setScaleType(ScaleType.MATRIX);
            scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    // Clamps the new zoom to 1–6 and applies only the allowed part of the factor:
                    // at zoom 5 a 1.5 pinch would reach 7.5, so a factor of 1.2 is applied and
                    // zoom becomes 6.
                    float value = zoom * detector.getScaleFactor(); value = Math.max(1f, Math.min(6f, value)); float factor = value / zoom;
                    zoom *= factor; matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY()); constrain(); return true;
                }
            });
            gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onDown(MotionEvent event) { return true; }
                // Returning true from onDown keeps the detector receiving the rest of the gesture,
                // so it can see the second tap.
                @Override public boolean onDoubleTap(MotionEvent event) {
                    // Above 1.1 a double tap resets to fit; otherwise it magnifies 2.5 times about
                    // the tapped point.
                    if (zoom > 1.1f) fit();
                    else { matrix.postScale(2.5f,2.5f,event.getX(),event.getY()); zoom = 2.5f; constrain(); }
                    return true;
                }
            });
        }

        /**
         * Scales the bitmap to fit inside the view, keeping its aspect ratio, and centers it. A
         * 2000×1000 bitmap in a 1000×1500 view gets factor 0.5, size 1000×500 and a top offset of
         * 500.
         */
        private void fit() {
            float factor = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            matrix.reset(); matrix.postScale(factor, factor); matrix.postTranslate((getWidth()-bitmap.getWidth()*factor)/2f, (getHeight()-bitmap.getHeight()*factor)/2f); zoom = 1f; setImageMatrix(matrix);
        }

        /**
         * The first layout gives the view its size, so the initial fit happens here; any resize
         * refits and drops the current zoom.
         */
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { super.onSizeChanged(width,height,oldWidth,oldHeight); fit(); }
        /**
         * After a zoom or pan, centers any axis that fits in the view; otherwise it pulls the
         * image back so no gap shows at an edge. In a 1000-pixel-wide view, an image 2000 wide
         * with its left edge at 100 is moved by -100.
         */
        private void constrain() {
            RectF bounds = new RectF(0,0,bitmap.getWidth(),bitmap.getHeight()); matrix.mapRect(bounds); float dx=0,dy=0;
            if (bounds.width() <= getWidth()) dx = (getWidth()-bounds.width())/2f-bounds.left; else if (bounds.left>0) dx=-bounds.left; else if(bounds.right<getWidth()) dx=getWidth()-bounds.right;
            if (bounds.height()<=getHeight()) dy=(getHeight()-bounds.height())/2f-bounds.top; else if(bounds.top>0) dy=-bounds.top; else if(bounds.bottom<getHeight()) dy=getHeight()-bounds.bottom;
            matrix.postTranslate(dx,dy); setImageMatrix(matrix);
        }

        /**
         * Always consumes the event; both detectors see each event before the pan and swipe
         * checks.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startX = event.getX(); startY = event.getY(); multiple = false;
            }
            if (event.getPointerCount() > 1) multiple = true;
            scale.onTouchEvent(event); gesture.onTouchEvent(event);
            // A one-finger drag pans only when zoomed past 1.05 or when there are no swipe
            // callbacks, so at fit in the gallery the drag is left for swiping.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount()==1 && !scale.isInProgress() && (zoom > 1.05f || previous == null && next == null)) {
                matrix.postTranslate(event.getX()-lastX,event.getY()-lastY); constrain();
            }
            // A swipe needs no second finger during the gesture, zoom at most 1.05, more than 70
            // dp of horizontal travel and more than 1.5 times the vertical travel. At density 3, a
            // move of -250 x and 100 y passes both 210 and 150 and calls next.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && !multiple && zoom <= 1.05f) {
                float distanceX = event.getX() - startX, distanceY = event.getY() - startY;
                float density = getResources().getDisplayMetrics().density;
                if (Math.abs(distanceX) > 70 * density && Math.abs(distanceX) > Math.abs(distanceY) * 1.5f) {
                    if (distanceX < 0 && next != null) next.run();
                    else if (distanceX > 0 && previous != null) previous.run();
                }
            }
            // Stored after the checks so the next move pans by the delta from this event.
            // ACTION_DOWN also sets them, so a drag starts without a jump.
            lastX = event.getX(); lastY = event.getY(); return true;
        }
    }
}
