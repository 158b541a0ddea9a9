/*
 * Exercises local life: category posts and photos, publishing a post for review, mini-game rewards
 * and the shanhe ranking through the games' JavaScript bridges, and the lotto tool page. Game
 * tests open a game in MainActivity, take the bridge object its WebView registered, and call the
 * bridge's methods by reflection as the page script would. Replies come back as JavaScript
 * evaluated on the page, which the tests read from the WebView shadow.
 */
package com.solvizo.sharepoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LocalLifeTest extends AppTest {
    /**
     * Opens the local life tab and waits for its categories.
     */
    private MainActivity localLife() throws Exception {
        MainActivity activity = signedIn();
        click(activity, "本地生活");
        waitFor(() -> find(activity, "餐饮美食") != null);
        return activity;
    }

    /** The game's AndroidGame bridge, once its page has loaded. */
    private static Object bridge(MainActivity activity, String game) {
        activity.openGame(game);
        // Waits until a WebView exists and shows the game's page URL; the bridge is taken only
        // then.
        waitFor(() -> first(root(activity), WebView.class) != null && MiniGameHost.pageUrl(game).equals(first(root(activity), WebView.class).getUrl()));
        return shadowOf(first(root(activity), WebView.class)).getJavascriptInterface("AndroidGame");
    }

    /**
     * Calls every declared method with the given name, making each accessible first; an overload
     * whose parameters do not fit args makes invoke throw.
     */
    private static void call(Object bridge, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method candidate : bridge.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                candidate.invoke(bridge, args);
            }
        }
    }

    @Test
    public void aCategoryListsItsPostsAndAPostOpensWithItsPhotos() throws Exception {
        MainActivity activity = localLife();
        click(activity, "餐饮美食");
        waitFor(() -> find(activity, "社区老字号馄饨店") != null);
        // A post from another category is not listed.
        assertFalse(shows(activity, "整租一室一厅"));
        // The cover is the post's first photo, an upload.
        waitFor(() -> backend.log.contains("GET /uploads/seed-wonton.png"));
        click(activity, "社区老字号馄饨店");
        waitFor(() -> shows(activity, "信息详情") && shows(activity, "人均 15 元"));
        // Clears earlier dialogs so the wait below sees only the photo viewer.
        ShadowDialog.reset();
        click(activity, "查看照片 2");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPostIsPublishedForReviewAndAMissingFieldIsSaidFirst() throws Exception {
        MainActivity activity = localLife();
        click(activity, "去发布");
        // Submitting with every field empty reports the title first, and nothing is posted.
        click(activity, "提交审核");
        settle();
        assertTrue(shows(activity, "请填写标题"));
        assertFalse(backend.log.contains("POST /api/app/local-life/posts"));
        type(activity, "一句话说明你要发布的信息", "新开面馆");
        type(activity, "例如：川菜、手作饮品", "牛肉面");
        type(activity, "例如：人均45元，午市套餐", "人均 20 元");
        type(activity, "例如：杭州市", "杭州市");
        type(activity, "选填，例如：文三路 88 号", "学院路 1 号");
        click(activity, "提交审核");
        // Two stored posts plus the new one.
        waitFor(() -> backend.life.posts.length() == 3);
        JSONObject post = backend.life.posts.getJSONObject(2);
        assertEquals("学院路 1 号", post.getString("address"));
        assertEquals("PENDING", post.getString("status"));
        // The body joins the two category fields as "label：value" lines, the dish field first and
        // the price field second.
        assertEquals("菜系或主打产品：牛肉面\n人均价格与优惠内容：人均 20 元", post.getString("body"));
        waitFor(() -> shows(activity, "新开面馆") && shows(activity, "待审核"));
        // The post is also kept in the device's own list.
        assertEquals(1, LocalLifePosts.all(activity).length());
        click(activity, "新开面馆");
        waitFor(() -> shows(activity, "学院路 1 号"));
    }

    @Test
    public void aGameRoundIsClaimedOnceThroughTheBridge() throws Exception {
        MainActivity activity = localLife();
        Object bridge = bridge(activity, "helix");
        // A score of 125 earns 12 points (1200 to 1212) and a dialog quoting the score.
        call(bridge, "onGameOver", 125);
        waitFor(() -> backend.users.get(1L).optLong("points") == 1212 && ShadowDialog.getLatestDialog() != null
                && textsOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("本局 125 分"));
        // A second round of 300 earns 20 more, reaching 1232; each round makes its own reward
        // request, so the log holds two.
        call(bridge, "onGameOver", 300);
        waitFor(() -> backend.users.get(1L).optLong("points") == 1232);
        assertTrue(backend.log.stream().filter("POST /api/app/games/reward"::equals).count() == 2);
    }

    @Test
    public void aShanheRunIsStartedFinishedAndRanked() throws Exception {
        MainActivity activity = localLife();
        Object bridge = bridge(activity, "shanhe");
        WebView page = first(root(activity), WebView.class);
        // Each request carries an id; the reply script holds that id followed by the JSON result,
        // here the region echoed for r1.
        call(bridge, "shanheRequest", "r1", "region", new JSONObject().put("province", "浙江省").toString());
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("\"r1\",{\"province\":\"浙江省\"}"));
        call(bridge, "shanheRequest", "r2", "start", "{}");
        // Start answers with a runId, which the backend also records.
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("\"r2\",{\"runId\""));
        String runId = backend.life.runs.getJSONObject(0).getString("runId");
        call(bridge, "shanheRequest", "r3", "finish", new JSONObject().put("runId", runId).put("score", 120).toString());
        // The first finish ranks the run first.
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("\"rank\":1"));
        call(bridge, "shanheRequest", "r4", "finish", new JSONObject().put("runId", runId).put("score", 999).toString());
        // Finishing the same run again is refused with a settled-run message, so the 999 never
        // counts.
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("本局已结算"));
        call(bridge, "shanheRequest", "r5", "boards", new JSONObject().put("province", "浙江省").toString());
        // The province board lists 李晓 at 120.
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("\"name\":\"李晓\",\"score\":120"));
    }

    @Test
    public void theLottoPageCopiesItsNumbers() throws Exception {
        // Opens the tools activity directly with the tool extra set to lotto.
        Intent lotto = new Intent(RuntimeEnvironment.getApplication(), LocalLifeToolsActivity.class).putExtra("tool", "lotto");
        LocalLifeToolsActivity tools = Robolectric.buildActivity(LocalLifeToolsActivity.class, lotto).setup().get();
        WebView page = first(tools.getWindow().getDecorView(), WebView.class);
        assertTrue(page.getUrl().endsWith("/life-tools/lotto.html"));
        // The page's bridge is registered under LocalLifeNative.
        Object bridge = shadowOf(page).getJavascriptInterface("LocalLifeNative");
        call(bridge, "copyNumbers", "03 07 12 19 26 31 + 05");
        ClipboardManager clipboard = (ClipboardManager) tools.getSystemService(Context.CLIPBOARD_SERVICE);
        // copyNumbers puts the text on the clipboard unchanged.
        assertEquals("03 07 12 19 26 31 + 05", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The page is a packaged asset, and it is not empty.
        assertTrue(tools.getAssets().open("life-tools/lotto.html").available() > 0);
    }
}
