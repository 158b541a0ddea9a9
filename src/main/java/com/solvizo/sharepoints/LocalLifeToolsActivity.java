/*
 * Shows one of two bundled web tools in a WebView and gives the page a small native bridge.
 * onCreate picks the tool from the launching intent. resource() answers every request the page
 * makes from the app's assets under a fixed HTTPS origin, and navigation is allowed only to that
 * tool's page. Bridge methods are called off the UI thread; each hops to the UI thread to confirm
 * the current page with trusted() before acting. Card exports then run on the single io thread,
 * the exporting flag allows only one at a time, and exported() clears the flag and reports the
 * result to window.onCardExported.
 */
package com.solvizo.sharepoints;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LocalLifeToolsActivity extends Activity {
    /**
     * This origin is never reached over the network, because shouldInterceptRequest answers every
     * URL from resource(), and resource() never returns null.
     */
    static final String ORIGIN = "https://life-tools.app.example";
    /**
     * Request code that matches an ACTION_CREATE_DOCUMENT result back to the save in
     * onActivityResult.
     */
    private static final int CREATE_CARD = 7314;
    /**
     * A single thread, so decoding, file writes and document writes run one after another off the
     * UI thread; onDestroy interrupts it with shutdownNow.
     */
    private final ExecutorService io =
            Executors.newSingleThreadExecutor();
    /**
     * True while an export is in progress. exportCard sets it with compareAndSet and only
     * exported() clears it, so a request that arrives during an export is dropped.
     */
    private final AtomicBoolean exporting = new AtomicBoolean();

    private String tool;
    private WebView web;
    /**
     * Decoded PNG kept between opening the document picker on the pre-Android-10 save path and
     * onActivityResult; it is cleared once read and on destroy.
     */
    private byte[] pendingCard;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Any extra other than "lotto", including a missing one, falls back to the blessing tool;
        // tool then fixes both the page URL and what allowedPage accepts.
        tool = "lotto".equals(getIntent().getStringExtra("tool"))
                ? "lotto" : "blessing";
        getWindow().setStatusBarColor(0xfff8f5ef);
        getWindow().setNavigationBarColor(0xfffffefb);
        // Status bar icons are always dark; dark navigation bar icons are added only from API 26,
        // where that flag exists.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xfff8f5ef);
        // On API 35 and up the root pads itself by the system bar insets, so the page sits between
        // the bars instead of under them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets system = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(system.left, system.top, system.right, system.bottom);
                return insets;
            });
        }
        web = new WebView(this);
        web.setBackgroundColor(0xfff8f5ef);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings settings = web.getSettings();
        // The tool pages need JavaScript and DOM storage. File and content URLs, cross-access from
        // file URLs, mixed content and extra windows are all switched off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // A fixed 100% text zoom keeps the page layout independent of the system font scale.
        settings.setTextZoom(100);
        // Page script reaches this as window.LocalLifeNative; every Bridge method checks trusted()
        // before it acts.
        web.addJavascriptInterface(new Bridge(), "LocalLifeNative");
        web.setWebChromeClient(new WebChromeClient() {
            // Only console errors are logged, tagged with the tool name; returning true marks
            // every message as handled.
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Log.e("LocalLifeTools",
                            tool + ": " + message.message());
                }
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            // Every page and subresource request is answered locally through resource(), which
            // never returns null, so none falls through to the network.
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                return resource(request.getUrl());
            }

            // Returning true cancels the navigation, so only the current tool's exact page may
            // load in place. The String overload applies the same rule for older WebView versions.
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                return !allowedPage(request.getUrl());
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !allowedPage(Uri.parse(url));
            }

            // Only main-frame failures are handled; a failed subresource leaves the page as it is.
            // The overlay covers the WebView, and tapping it removes the overlay and reloads the
            // tool page.
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                if (request.isForMainFrame()) {
                    TextView message = new TextView(LocalLifeToolsActivity.this);
                    message.setText("页面加载失败，轻点重试");
                    message.setGravity(Gravity.CENTER);
                    message.setTextColor(0xff8d6342);
                    message.setBackgroundColor(0xfff8f5ef);
                    message.setOnClickListener(click -> {
                        root.removeView(message);
                        web.loadUrl(page());
                    });
                    root.addView(message, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        web.loadUrl(page());
    }

    /**
     * For example, the tool "lotto" gives ORIGIN + "/life-tools/lotto.html".
     */
    private String page() {
        return ORIGIN + "/life-tools/" + tool + ".html";
    }

    /**
     * Scheme, host and path must all match exactly. getPath() leaves out the query and fragment,
     * so ".../blessing.html#top" still passes for the blessing tool.
     */
    private boolean allowedPage(Uri uri) {
        return "https".equals(uri.getScheme())
                && "life-tools.app.example".equals(uri.getHost())
                && ("/life-tools/" + tool + ".html").equals(uri.getPath());
    }

    /**
     * Only names made of lower-case letters and hyphens under /life-tools/ with .html, .css or .js
     * pass; every other URL gets an empty 403. For example, "/life-tools/lotto.js" opens the asset
     * "life-tools/lotto.js" after the leading slash is dropped.
     */
    private WebResourceResponse resource(Uri uri) {
        String path = uri.getPath();
        if (!"https".equals(uri.getScheme())
                || !"life-tools.app.example".equals(uri.getHost())
                || path == null
                || !path.matches("/life-tools/[a-z-]+\\.(html|css|js)")) {
            return response(403, "Forbidden");
        }
        try {
            // The pattern already limited the extension, so anything that is not .html or .css is
            // .js.
            String mime = path.endsWith(".html") ? "text/html"
                    : path.endsWith(".css") ? "text/css" : "application/javascript";
            Map<String, String> headers = new HashMap<>();
            // The policy lets the page load only its own scripts, styles and fonts, plus images
            // from itself or from data and blob URLs. It blocks network connections, media,
            // frames, plugins, base changes and form posts.
            headers.put("Content-Security-Policy", "default-src 'none'; "
                    + "script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; "
                    + "img-src 'self' data: blob:; connect-src 'none'; font-src 'self'; "
                    + "media-src 'none'; frame-src 'none'; object-src 'none'; "
                    + "base-uri 'none'; form-action 'none'");
            headers.put("X-Content-Type-Options", "nosniff");
            // getAssets().open throws when the file is missing, which lands in the 404 branch.
            return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers,
                    getAssets().open(path.substring(1)));
        } catch (Exception error) {
            return response(404, "Not Found");
        }
    }

    /**
     * Empty plain-text response used for both the 403 and the 404.
     */
    private WebResourceResponse response(int status, String reason) {
        return new WebResourceResponse("text/plain", "UTF-8", status, reason,
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Back is passed to the page's toolBack() instead of finishing the activity; the page can
     * close the activity through Bridge.exit(). The default only runs once the WebView is gone.
     */
    @Override public void onBackPressed() {
        if (web != null) web.evaluateJavascript("toolBack()", null);
        else super.onBackPressed();
    }

    /**
     * Dispatches a pagehide event so the page's pagehide listeners run before the WebView is
     * paused.
     */
    @Override protected void onPause() {
        if (web != null) {
            web.evaluateJavascript(
                    "window.dispatchEvent(new Event('pagehide'))", null);
            web.onPause();
        }
        super.onPause();
    }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }

    /**
     * Drops the held card and interrupts io. It then detaches the bridge and removes and destroys
     * the WebView; nulling web makes later exported(), onBackPressed and trusted() calls see no
     * page.
     */
    @Override protected void onDestroy() {
        pendingCard = null;
        io.shutdownNow();
        if (web != null) {
            web.removeJavascriptInterface("LocalLifeNative");
            web.stopLoading();
            ((FrameLayout) web.getParent()).removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /**
     * Compares the WebView's current URL with allowedPage; a null URL becomes an empty URI and
     * fails. WebView must be read on the UI thread, so every Bridge method posts here before
     * checking.
     */
    private boolean trusted() {
        return web != null && allowedPage(Uri.parse(
                web.getUrl() == null ? "" : web.getUrl()));
    }

    /**
     * These methods run on a WebView background thread, not the UI thread.
     */
    private final class Bridge {
        @JavascriptInterface public void exit() {
            runOnUiThread(() -> { if (trusted()) finish(); });
        }

        /**
         * Only 1 to 400 digits, spaces and plus signs are accepted, for example "03 12 25 + 07";
         * anything else is ignored without reply.
         */
        @JavascriptInterface public void copyNumbers(String text) {
            if (text == null || !text.matches("[0-9 +]{1,400}")) return;
            runOnUiThread(() -> {
                if (!trusted()) return;
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("彩球号码", text));
            });
        }

        /**
         * Input is checked on the calling thread, then the page and busy flag on the UI thread,
         * then decoding and writing happen on io. From Android 10 a save goes straight to
         * MediaStore; below that a document picker opens and the bytes wait in pendingCard.
         */
        @JavascriptInterface public void exportCard(String dataUrl, String mode) {
            // Only a bounded PNG data URL from the blessing tool with a known mode is accepted.
            if (!"blessing".equals(tool) || dataUrl == null || dataUrl.length() > 4_000_000
                    || !dataUrl.startsWith("data:image/png;base64,")
                    || !("save".equals(mode) || "share".equals(mode))) return;
            runOnUiThread(() -> {
                // compareAndSet drops a request while another export runs; the exported() call
                // that ends this export clears the flag.
                if (!trusted() || !exporting.compareAndSet(false, true)) return;
                io.execute(() -> {
                    try {
                        // Index 22 is the length of "data:image/png;base64,", so only the Base64
                        // payload is decoded; malformed Base64 throws into the catch below.
                        byte[] bytes = Base64.decode(dataUrl.substring(22), Base64.DEFAULT);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A bounds-only decode reads just the header. The card must be exactly 750
                        // by 1000 and report image/png, or the page receives
                        // onCardExported(false,false).
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        if (options.outWidth != 750 || options.outHeight != 1000
                                || !"image/png".equals(options.outMimeType)) {
                            throw new IllegalArgumentException("Unexpected card");
                        }
                        if ("share".equals(mode)) {
                            share(bytes);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            saveToGallery(bytes);
                        } else {
                            // The pre-Android-10 path returns here without calling exported(), so
                            // exporting stays set until onActivityResult reports the result.
                            pendingCard = bytes;
                            runOnUiThread(() -> {
                                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                        .setType("image/png")
                                        .addCategory(Intent.CATEGORY_OPENABLE)
                                        .putExtra(Intent.EXTRA_TITLE,
                                                "十三愿祈福卡_"
                                                        + System.currentTimeMillis() + ".png");
                                startActivityForResult(intent, CREATE_CARD);
                            });
                        }
                    } catch (Exception ignored) {
                        exported(false, false);
                    }
                });
            });
        }
    }

    /**
     * Runs on io. It inserts a pending row under Pictures, writes the bytes, then clears
     * IS_PENDING so the image appears. On any failure it deletes the row and rethrows to
     * exportCard's catch, which reports failure.
     */
    private void saveToGallery(byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME,
                "十三愿祈福卡_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                "Pictures/晨光祈福");
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri uri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException();
        try {
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new IOException();
                out.write(bytes);
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            getContentResolver().update(uri, values, null, null);
            exported(true, false);
        } catch (Exception error) {
            getContentResolver().delete(uri, null, null);
            throw error;
        }
    }

    /**
     * Runs on io. It first deletes files in the cache folder older than 24 hours (86,400,000 ms),
     * then writes the card there and shares it through a FileProvider URI. The chooser is started
     * on the UI thread.
     */
    private void share(byte[] bytes) throws Exception {
        File dir = new File(getCacheDir(), "blessing-cards");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException();
        File[] old = dir.listFiles();
        if (old != null) for (File file : old) {
            if (System.currentTimeMillis() - file.lastModified() > 86_400_000L) {
                file.delete();
            }
        }
        File card = new File(dir, "祈福卡_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(card)) { out.write(bytes); }
        Uri uri = FileProvider.getUriForFile(this,
                getPackageName() + ".updates", card);
        runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Also putting the URI in ClipData makes the read-permission flag cover it for the
                // chosen app.
                intent.setClipData(ClipData.newRawUri("祈福卡", uri));
                startActivity(Intent.createChooser(intent, "分享祈福卡"));
                // Success here only means the chooser opened; the second argument tells the page
                // this export was a share.
                exported(true, true);
            } catch (Exception error) {
                exported(false, false);
            }
        });
    }

    /**
     * Takes and clears pendingCard before anything else, so the bytes are used at most once. A
     * cancelled picker, a missing URI or no bytes reports failure; otherwise the bytes are written
     * to the chosen document on io.
     */
    @Override protected void onActivityResult(
            int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != CREATE_CARD) return;
        byte[] bytes = pendingCard;
        pendingCard = null;
        if (result != RESULT_OK || data == null || data.getData() == null
                || bytes == null) {
            exported(false, false);
            return;
        }
        Uri uri = data.getData();
        io.execute(() -> {
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new IOException();
                out.write(bytes);
                exported(true, false);
            } catch (Exception error) {
                exported(false, false);
            }
        });
    }

    /**
     * May be called from any thread, and clears the busy flag at once. It calls the page's
     * callback only if the page defines it and the activity is not finishing; a gallery save, for
     * example, runs onCardExported(true,false).
     */
    private void exported(boolean ok, boolean share) {
        exporting.set(false);
        runOnUiThread(() -> {
            if (web != null && !isFinishing())
                web.evaluateJavascript("window.onCardExported&&"
                        + "window.onCardExported(" + ok + "," + share + ")", null);
        });
    }
}
