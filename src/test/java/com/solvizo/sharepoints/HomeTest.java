/*
 * Checks the home tab's rewards and messages against user 1's backend point balance, which starts
 * at 1200. It covers a daily sign-in, lottery draws up to the day's limit, a red packet, a chip's
 * entrance animation under touch, and reading a message. Most tests go through signedIn() and
 * visible labels; the chip test builds HomeLightUi alone in a bare activity.
 */
package com.solvizo.sharepoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {
    /**
     * Reads user 1's balance from backend data.
     */
    private long points() {
        return backend.users.get(1L).optLong("points");
    }

    /**
     * True only when the latest dialog is showing and its texts contain the given text.
     */
    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && textsOf(dialog.getWindow().getDecorView()).toString().contains(text);
    }

    @Test
    public void signingInCreditsTheRewardOnceADay() throws Exception {
        MainActivity activity = signedIn();
        click(activity, "立即签到  >");
        waitFor(() -> find(activity, "已签到  >") != null);
        // 1200 plus a sign-in reward of 10.
        assertEquals(1210, points());
        assertTrue(dialogShows("签到成功"));
        ShadowDialog.getLatestDialog().dismiss();
        // A second tap on the same day only shows a notice; the balance stays 1210.
        click(activity, "已签到  >");
        waitFor(() -> shows(activity, "今日已签到，明天再来"));
        assertEquals(1210, points());
    }

    @Test
    public void theDaysLastDrawLandsOnThePrizeTheBackendDrewCreditsItAndClosesTheBoard() throws Exception {
        // Stores the session so launch() opens signed in, after two draws are made through the
        // API.
        storeSession("13800000001", "secret1");
        ApiClient client = as("13800000001", "secret1");
        // Two of the day's three draws are spent before the app starts.
        for (int i = 0; i < 2; i++) client.post("/api/app/lottery/draw", new JSONObject().put("campaignId", 1));
        MainActivity activity = launch();
        waitFor(() -> find(activity, "我的") != null);
        // A prize amount has the value styling: its digits bold.
        CharSequence prize = ((TextView) findAll(activity, "100积分").stream().filter(TextView.class::isInstance).findFirst().get()).getText();
        assertTrue(prize instanceof Spanned && ((Spanned) prize).getSpans(0, prize.length(), StyleSpan.class).length > 0);
        click(activity, "20积分抽奖");
        waitFor(() -> backend.home.draws.length() == 3 && dialogShows("今日还可抽 0 次"));
        long won = 0;
        for (int i = 0; i < 3; i++) {
            JSONObject draw = backend.home.draws.getJSONObject(i);
            if ("POINTS".equals(draw.getString("rewardType"))) won += Long.parseLong(draw.getString("rewardAmount"));
        }
        // Each draw costs 20, so 3 × 20 = 60 leaves the balance and points prizes come back; one
        // 100-point win, for example, gives 1200 − 60 + 100 = 1240.
        assertEquals(1200 - 60 + won, points());
        // The dialog's wording follows the third draw's winner flag.
        assertTrue(dialogShows(backend.home.draws.getJSONObject(2).getBoolean("winner") ? "恭喜" : "感谢参与"));
        waitFor(() -> find(activity, "今日已参与") != null);
        // With no draws left, the draw button is gone.
        assertNull(find(activity, "20积分抽奖"));
        // The first draw, at the newcomer campaign's 20, earns its 5 pending.
        assertTrue(shows(activity, "待结算 ¥5"));
    }

    @Test
    public void theRedPacketIsClaimedOnce() throws Exception {
        MainActivity activity = signedIn();
        click(activity, "领取");
        waitFor(() -> find(activity, "已领取") != null);
        // 1200 plus the packet's 88.
        assertEquals(1288, points());
        View chip = find(activity, "已领取");
        while (!(chip.getParent() instanceof android.widget.LinearLayout) || chip.getContentDescription() == null) chip = (View) chip.getParent();
        assertFalse(chip.isClickable());
    }

    @Test
    public void aChipTouchedDuringItsEntranceStaysInSight() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Builds a strip with empty texts and no handlers; its first child is a chip still in its
        // entrance animation, so its alpha starts below 1.
        ViewGroup strip = (ViewGroup) new HomeLightUi(host, new NativeDesign(host)).buildActivityStrip("", "", "", null, null, null);
        host.setContentView(strip);
        View chip = strip.getChildAt(0);
        assertTrue(chip.getAlpha() < 1f);
        // A touch down then cancel mid-entrance; after settle the chip must end fully opaque and
        // in place, not stuck partway.
        chip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        chip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        settle();
        assertEquals(1f, chip.getAlpha(), 0f);
        assertEquals(0f, chip.getTranslationY(), 0f);
    }

    @Test
    public void openingAMessageMarksItReadAndLowersTheBell() throws Exception {
        MainActivity activity = signedIn();
        // Two unread messages to start.
        assertEquals(2, activity.data.unreadMessageCount());
        // The bell is found by its view tag.
        root(activity).findViewWithTag("homeNotificationButton").performClick();
        waitFor(() -> find(activity, "欢迎加入") != null);
        click(activity, "欢迎加入");
        waitFor(() -> activity.data.unreadMessageCount() == 1);
        JSONObject read = backend.home.messages.getJSONObject(0);
        assertEquals("欢迎加入", read.getString("title"));
        assertTrue(read.getBoolean("readFlag"));
        // The opened message stays above the reloaded list.
        List<String> shown = texts(activity);
        // The content must come after the last "消息中心" in screen text order.
        assertTrue(shown.lastIndexOf(read.getString("content")) > shown.lastIndexOf("消息中心"));
    }
}
