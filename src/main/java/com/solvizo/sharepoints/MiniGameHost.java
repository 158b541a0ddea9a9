/*
 * Hosts one of six bundled HTML mini games in a locked-down WebView and serves every page request
 * from app assets under a local HTTPS origin with a restrictive content security policy. Loading
 * waits until the view is laid out in the orientation the game prefers, retrying on a short timer
 * and on size changes, while a status overlay shows progress or a tap-to-retry message. Pages call
 * back through a JavaScript bridge: most games report a final score for a reward claim, while
 * shanhe forwards API requests that run on one background thread and are answered through a page
 * callback. After release every entry point returns early.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class MiniGameHost extends FrameLayout {
    /**
     * resetClaim clears the claimed flag, letting a later game over start another claim.
     */
    interface RewardCallback { void onClaim(int score, String roundBiz, Runnable resetClaim); }

    /**
     * Its host matches the check in resource(). Every request is answered by interception, so this
     * origin is never fetched from the network.
     */
    private static final String ORIGIN = "https://appassets.minigame.example";
    private final WebView webView;
    private final TextView status;
    private final String gameId;
    private final RewardCallback rewardCallback;
    private String roundBiz;
    /**
     * pageLoaded means loadUrl has been issued, not that the page finished. released is one-way;
     * nothing clears it.
     */
    private boolean claimed, pageLoaded, released;
    /**
     * Counts timer retries. Once it reaches 10, tryStart loads whatever the orientation.
     */
    private int startTries;
    private ApiClient gameApi;
    /**
     * One worker and a queue of four, so at most one request runs and four wait. Further
     * submissions are rejected and answered with a busy message.
     */
    private final ThreadPoolExecutor gameRequests = new ThreadPoolExecutor(
            1, 1, 20L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4));

    /**
     * tryStart waits for a width greater than the height for these ids.
     */
    static boolean prefersLandscape(String id) {
        return "dash".equals(id) || "shanhe".equals(id);
    }

    MiniGameHost(Context context, NativeDesign design, String id, RewardCallback callback, Runnable back) {
        super(context);
        // Unknown ids fall back to helix, which pageUrl maps to the tower folder.
        gameId = Arrays.asList("helix","stack","tunnel","dash","hextris","shanhe").contains(id) ? id : "helix";
        rewardCallback = callback;
        setBackgroundColor(0xFFFFFAF5);
        status = design.text("正在加载…", AppTheme.MUTED, 14, false);
        status.setGravity(Gravity.CENTER);
        status.setBackgroundColor(0xFFFFFAF5);
        // Clearing pageLoaded lets tryStart load again. On a wrong orientation with fewer than 10
        // tries, the tap only resets the text.
        design.bindClick(status, v -> {
            pageLoaded = false;
            status.setText("正在加载…");
            status.setVisibility(VISIBLE);
            tryStart();
        });
        FrameLayout holder = new FrameLayout(context);
        webView = new WebView(context);
        webView.setVerticalScrollBarEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content access are off, so pages can reach only the intercepted HTTPS assets.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setBackgroundColor(0xFFFFFAF5);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                // 脚本错误输出到 logcat
                if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                    Log.e("MiniGameWeb", gameId + ": " + message.message());
                // Returning true suppresses the WebView's own console logging, leaving only the
                // error lines above.
                return true;
            }
        });
        // The page sees the bridge as window.AndroidGame.
        webView.addJavascriptInterface(new Bridge(), "AndroidGame");
        webView.setWebViewClient(new WebViewClient() {
            // Every request gets an asset, a 403 or a 404 from resource(), so none reaches the
            // network.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return resource(context, request.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels navigation, so the frame can never leave this game's
                // index page.
                return !pageUrl(gameId).equals(request.getUrl().toString());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return !pageUrl(gameId).equals(url); }
            @Override public void onPageFinished(WebView view, String url) {
                // Only the game page hides the overlay; about:blank loaded during release does
                // not.
                if (!released && pageUrl(gameId).equals(url)) status.setVisibility(GONE);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are ignored; only a failed main page shows the retry text.
                if (!request.isForMainFrame() || released) return;
                status.setText("加载失败，轻点此处重试");
                status.setVisibility(VISIBLE);
            }
        });
        holder.addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holder.addView(status, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(holder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View backButton = AppNavigation.back(context, design, v -> {
            if (back != null) back.run();
        });
        backButton.setContentDescription("退出小游戏");
        backButton.setElevation(design.dp(4));
        LayoutParams lp = new LayoutParams(design.dp(44), design.dp(44), Gravity.START | Gravity.TOP);
        lp.leftMargin = design.dp(12); lp.topMargin = design.dp(12);
        addView(backButton, lp);
        // The view usually has no size yet at construction, so loading begins with timer polling.
        scheduleStart();
    }

    /** 带后端 API 的构造：山河烽火的计分与排行榜经此进入后端。 */
    MiniGameHost(Context context, NativeDesign design, String id, RewardCallback callback, Runnable back, ApiClient api) {
        this(context, design, id, callback, back);
        gameApi = api;
    }

    private WebResourceResponse resource(Context context, Uri uri) {
        try {
            // For dash the path is /games/racing/index.html, giving base /games/racing/, and only
            // files under that folder are served.
            String path = Uri.parse(pageUrl(gameId)).getPath();
            String base = path.substring(0, path.lastIndexOf('/') + 1);
            String p = uri.getPath();
            // A foreign scheme or host, a path outside the game folder, or any ".." segment gets a
            // 403.
            if (!"https".equals(uri.getScheme()) || !"appassets.minigame.example".equals(uri.getHost()) || p == null
                    || !p.startsWith(base) || p.contains("..")) return denied();
            String ext = MimeTypeMap.getFileExtensionFromUrl(p);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            // These types are set explicitly rather than relying on the platform MIME map;
            // anything still unknown becomes octet-stream.
            if (p.endsWith(".js")) type = "application/javascript";
            if (p.endsWith(".wasm")) type = "application/wasm";
            if (p.endsWith(".glb")) type = "model/gltf-binary";
            if (type == null) type = "application/octet-stream";
            // 限制页面只能使用本地资源
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Security-Policy",
                    "default-src 'self' data: blob:; script-src 'self' 'unsafe-inline' 'unsafe-eval'; "
                            + "style-src 'self' 'unsafe-inline'; connect-src 'self' blob: data:; "
                            + "worker-src 'self' blob:; frame-src 'none'; object-src 'none'; form-action 'none'");
            // The leading slash is dropped to form the asset name, e.g. games/racing/index.html. A
            // missing asset throws and becomes a 404 below.
            return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, context.getAssets().open(p.substring(1)));
        } catch (Exception ignored) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                    Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
    }
    private WebResourceResponse denied() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
    /**
     * A completed layout or a rotation may now meet the size and orientation test.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        tryStart();
    }

    private void scheduleStart() {
        postDelayed(() -> {
            if (pageLoaded || released) return;
            tryStart();
            // The post-increment compares the old value. Runs with 0 through 9 reschedule, and the
            // run that sees 10 forces a load if the view is at least 64 px. That is about 11
            // attempts, roughly 2 seconds apart in total.
            if (!pageLoaded && startTries++ < 10) scheduleStart();
        }, 180);
    }

    private void tryStart() {
        // Under 64 px the view is treated as not laid out yet.
        if (pageLoaded || released || getWidth() < 64 || getHeight() < 64) return;
        boolean landscape = prefersLandscape(gameId);
        // Landscape games need a strictly wider view; portrait games accept a square one.
        if ((landscape ? getWidth() > getHeight() : getHeight() >= getWidth()) || startTries >= 10) {
            // Set before the page finishes, so timers and size changes stop issuing new loads.
            pageLoaded = true;
            webView.loadUrl(pageUrl(gameId));
            // 15 秒后仍在加载时提示可重试
            postDelayed(() -> {
                if (!released && status.getVisibility() == VISIBLE) status.setText("加载时间较长，轻点此处重试");
            }, 15000);
        }
    }
    static String pageUrl(String id) {
        // shanhe→shanhe, stack→jewels, tunnel→maze, dash→racing, hextris→hextris, anything
        // else→tower.
        String folder = "shanhe".equals(id) ? "shanhe" : ("stack".equals(id) ? "jewels" : ("tunnel".equals(id) ? "maze" : ("dash".equals(id) ? "racing" : (("hextris".equals(id)) ? "hextris" : "tower"))));
        return ORIGIN + "/games/" + folder + "/index.html";
    }

    static String gameTitle(String id) {
        if ("shanhe".equals(id)) return "山河烽火";
        if ("hextris".equals(id)) return "六角消除";
        // Each GAMES row is matched on its first column and supplies its second as the title.
        for (String[] item : LocalLifeLightUi.GAMES) if (item[0].equals(id)) return item[1];
        return "小游戏";
    }

    void pauseGame() {
        if (released) return;
        // The pause hook is optional in each game. Media elements are paused whether or not the
        // hook exists.
        webView.evaluateJavascript("if(window.__pauseGame)window.__pauseGame();"
                + "document.querySelectorAll('audio,video').forEach(function(a){a.pause();});", null);
        webView.onPause();
        webView.pauseTimers();
    }

    void resumeGame() {
        if (released) return;
        // The reverse order of pauseGame: timers and the WebView come back before the game's
        // resume hook runs.
        webView.resumeTimers();
        webView.onResume();
        webView.evaluateJavascript("if(window.__resumeGame)window.__resumeGame();", null);
    }

    void release() {
        if (released) return;
        released = true;
        // Queued requests are dropped and the running one is interrupted. Any reply it still sends
        // is discarded by the released check in reply().
        gameRequests.shutdownNow();
        // pauseTimers() 作用于所有 WebView，释放前先恢复。
        webView.resumeTimers();
        webView.removeJavascriptInterface("AndroidGame");
        webView.stopLoading();
        // The blank page stops the game's scripts. Destroy is posted so it runs on a later
        // main-loop turn, after the caller returns.
        webView.loadUrl("about:blank");
        post(() -> {
            removeAllViews();
            webView.destroy();
        });
    }

    @Override protected void onDetachedFromWindow() {
        // Detaching releases the host for good. Reattaching will not reload, because released
        // stays true.
        release();
        super.onDetachedFromWindow();
    }

    private final class Bridge {
        /**
         * Bridge methods run off the main thread, hence the posts. Calls for other games, request
         * ids outside 1–48 letters, digits, "_" or "-", and payloads over 350000 chars are dropped
         * with no reply.
         */
        @JavascriptInterface public void shanheRequest(String requestId, String action, String payloadJson) {
            if (!"shanhe".equals(gameId) || requestId == null || !requestId.matches("[a-zA-Z0-9_-]{1,48}")
                    || payloadJson == null || payloadJson.length() > 350000) return;
            post(() -> {
                // Skips requests from a page that is no longer this game, such as about:blank
                // after release.
                if (released || !pageUrl(gameId).equals(webView.getUrl())) return;
                // Without an API client or with an empty session token, the page gets an error
                // reply and no request is made.
                if (gameApi == null || gameApi.sessionToken().isEmpty()) {
                    reply(requestId, null, "请在示例 App 登录后参加计分挑战。");
                    return;
                }
                try {
                    gameRequests.execute(() -> {
                        try {
                            JSONObject body = new JSONObject(payloadJson);
                            // rulesVersion defaults to 1; only versions 1, 2 and 3 are accepted.
                            int version = body.optInt("rulesVersion", 1);
                            if (version != 1 && version != 2 && version != 3) {
                                throw new IllegalArgumentException("不支持的游戏规则版本");
                            }
                            JSONObject data;
                            // profile and boards are GETs that pass the version, with boards
                            // adding the URL-encoded province (default empty). region, start and
                            // finish POST the whole payload.
                            if ("profile".equals(action)) {
                                data = gameApi.get(
                                        "/api/app/games/shanhe/profile?rulesVersion=" + version);
                            } else if ("boards".equals(action)) {
                                data = gameApi.get("/api/app/games/shanhe/leaderboards?province="
                                        + URLEncoder.encode(body.optString("province", ""), "UTF-8")
                                        + "&rulesVersion=" + version);
                            } else if ("region".equals(action)) {
                                data = gameApi.post("/api/app/games/shanhe/region", body);
                            } else if ("start".equals(action)) {
                                data = gameApi.post("/api/app/games/shanhe/runs", body);
                            } else if ("finish".equals(action)) {
                                data = gameApi.post("/api/app/games/shanhe/finish", body);
                            } else {
                                throw new IllegalArgumentException("不支持的游戏操作");
                            }
                            reply(requestId, data, null);
                        } catch (Exception e) {
                            // The exception's message goes to the page; a message-less exception
                            // gets the generic network text.
                            reply(requestId, null,
                                    e.getMessage() == null ? "网络暂不可用，请重试。" : e.getMessage());
                        }
                    });
                } catch (RejectedExecutionException e) {
                    reply(requestId, null, "请求处理中，请稍后重试。");
                }
            });
        }

        private void reply(String requestId, JSONObject data, String error) {
            post(() -> {
                if (released || !pageUrl(gameId).equals(webView.getUrl())) return;
                // The requestId and error are JSON-quoted string literals, and data is inserted as
                // JSON text. For example, ("r1", null, "x") evaluates
                // window.__shanheReply&&window.__shanheReply("r1",null,"x"), which does nothing if
                // the page defines no handler.
                webView.evaluateJavascript("window.__shanheReply&&window.__shanheReply("
                        + JSONObject.quote(requestId)
                        + ","
                        + (data == null ? "null" : data.toString())
                        + ","
                        + (error == null ? "null" : JSONObject.quote(error))
                        + ")", null);
            });
        }

        @JavascriptInterface public void onGameOver(int score) {
            post(() -> {
                if (released || claimed || rewardCallback == null) return;
                // shanhe scores through the API calls instead of this reward path.
                if ("shanhe".equals(gameId)) return;
                // Blocks further claims until the callback runs resetClaim.
                claimed = true;
                String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                // The round id is MINI-, the game id, the formatted day and the current
                // milliseconds, e.g. MINI-stack-<day>-<millis>. Negative scores are clamped to 0
                // below.
                roundBiz = "MINI-" + gameId + "-" + day + "-" + System.currentTimeMillis();
                rewardCallback.onClaim(Math.max(0, score), roundBiz, () -> claimed = false);
            });
        }
    }
}
