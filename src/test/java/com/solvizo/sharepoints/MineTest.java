/*
 * Exercises the personal tab and its settings against the in-process backend. The areas covered
 * are withdrawals, a real-name application, font size, surface themes, sign-out, the update
 * prompt, WeChat binding, and favourites that survive a restart. mine() signs in and waits for the
 * settings entry, so each test starts from a loaded tab. Assertions compare the screen with the
 * backend's recorded state (users, account lists, request log) and with the stored preferences.
 */
package com.solvizo.sharepoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.solvizo.sharepoints.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class MineTest extends AppTest {
    private MainActivity mine() throws Exception {
        MainActivity activity = signedIn();
        click(activity, "我的");
        waitFor(() -> find(activity, "设置") != null);
        return activity;
    }

    @Test
    public void aWithdrawalOverTheBalanceIsRefusedBeforeSendingAndOneWithinItIsRecorded() throws Exception {
        MainActivity activity = mine();
        click(activity, "可提现余额 ¥88.00");
        click(activity, "申请提现");
        type(activity, "银行卡号或支付账户", "6222000011112222");
        // 200 is more than the shown balance of 88.00, so the app must refuse the amount locally.
        // The log check below proves that no withdrawal POST went out.
        type(activity, "提现金额", "200");
        click(activity, "提交申请");
        settle();
        assertTrue(shows(activity, "可提现余额不足"));
        assertFalse(backend.log.contains("POST /api/app/wallet/withdrawals"));
        // 20 fits within the balance. After the request, user 1's wallet reads 88.00 − 20 = 68.00,
        // and the record list shows the withdrawal.
        type(activity, "提现金额", "20");
        click(activity, "提交申请");
        waitFor(() -> backend.account.withdrawals.length() == 1);
        assertEquals("68.00", backend.users.get(1L).getString("wallet"));
        waitFor(() -> shows(activity, "提现 ¥20.00"));
    }

    @Test
    public void aRealNameApplicationWaitsForReview() throws Exception {
        MainActivity activity = mine();
        click(activity, "认证中心");
        click(activity, "申请实名认证");
        type(activity, "与证件一致", "李晓");
        type(activity, "请输入证件号码", "330106199001011234");
        type(activity, "本人实名手机号", "13800000001");
        click(activity, "提交认证");
        waitFor(() -> backend.account.applications.length() == 1);
        // The submitted form becomes one backend application, stored with an ID card document type
        // and left pending until review.
        JSONObject application = backend.account.applications.getJSONObject(0);
        assertEquals("ID_CARD", application.getString("documentType"));
        assertEquals("PENDING", application.getString("status"));
        waitFor(() -> shows(activity, "人工审核中"));
    }

    @Test
    public void aLargerFontTakesEffectOnTheRecreatedScreen() throws Exception {
        MainActivity activity = mine();
        float before = activity.getResources().getConfiguration().fontScale;
        click(activity, "设置");
        click(activity, "大");
        // The chosen scale is saved at once, but it only applies to a screen created after the
        // choice.
        assertEquals(1.12f, UiPreferences.load(activity).fontScale, 0.001f);
        controller.recreate();
        // After recreate, the configuration's scale is the earlier one multiplied by 1.12; with a
        // scale of 1.0 that gives 1.12.
        assertEquals(before * 1.12f, controller.get().getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theChosenSurfaceIsThePagesBackdropAndItsButtonIsMarked() throws Exception {
        MainActivity activity = mine();
        click(activity, "设置");
        // A marked button reads "…，当前使用"; the invite paper is no second 浅灰.
        assertTrue(find(activity, "浅灰，当前使用") != null && find(activity, "标准，当前使用") != null);
        assertNull(find(activity, "浅灰"));
        settle();
        // Each unchosen theme fits on one line and shares the marked button's top, so the choices
        // sit in one row.
        for (String theme : new String[] {"暖杏", "青屿流金"}) {
            TextView choice = (TextView) find(activity, theme);
            assertEquals(theme, 1, choice.getLineCount());
            assertEquals(theme, find(activity, "浅灰，当前使用").getTop(), choice.getTop());
        }
        click(activity, "暖杏");
        assertTrue(find(activity, "暖杏，当前使用") != null && find(activity, "浅灰") != null);
        View page = find(activity, "暖杏，当前使用");
        while (page.getParent() != activity.findViewById(android.R.id.content)) page = (View) page.getParent();
        // Only pixel (0, 0) of the 40×40 bitmap is compared with the theme's colour.
        Bitmap drawn = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        page.getBackground().setBounds(0, 0, 40, 40);
        page.getBackground().draw(new Canvas(drawn));
        assertEquals(SurfaceTheme.color("warm"), drawn.getPixel(0, 0));
        // The atelier backdrop is as solid when it is drawn again.
        click(activity, "青屿流金");
        Drawable atelier = SurfaceTheme.backdrop(SurfaceTheme.current(activity));
        atelier.setBounds(0, 0, 40, 40);
        atelier.draw(new Canvas(drawn));
        // The bitmap is cleared to transparent between the two draws, so the pixel read comes from
        // the second draw alone.
        drawn.eraseColor(0);
        atelier.draw(new Canvas(drawn));
        assertEquals(SurfaceTheme.color("atelier"), drawn.getPixel(0, 0));
    }

    @Test
    public void signingOutClearsTheSessionAndShowsSignIn() throws Exception {
        MainActivity activity = mine();
        click(activity, "设置");
        click(activity, "安全退出");
        waitFor(() -> find(activity, "登录 / 注册") != null);
        assertFalse(prefs().getBoolean("loggedIn", false));
        // Sign-out empties the stored token as well as the flag, so a relaunch has nothing to
        // restore.
        assertEquals("", prefs().getString("sessionToken", ""));
    }

    @Test
    public void aNewerReleaseOpensTheUpdatePromptAndItsFileDownloadsAndPassesTheChecksum() throws Exception {
        // The seeded release is one version code above this build, which makes the app treat it as
        // newer. Its version name is what the dialog wait looks for.
        backend.seed.getJSONObject("release").put("versionCode", BuildConfig.VERSION_CODE + 1).put("versionName", "1.9.0");
        signedIn();
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The prompt is recognised as the latest showing dialog whose texts mention the new
            // version name.
            return dialog != null && dialog.isShowing() && textsOf(dialog.getWindow().getDecorView()).toString().contains("1.9.0");
        });
        View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        textIn(prompt, "下载并安装").performClick();
        // Past the checksum, the package checks refuse it: the stand-in's file is no signed successor of this build.
        waitFor(() -> textsOf(prompt).toString().contains("重新下载"));
        assertTrue(textsOf(prompt).toString().contains("安装包不属于"));
    }

    @Test
    public void aWeChatCodeHandedBackIsBoundForTheSignedInUser() throws Exception {
        MainActivity activity = mine();
        click(activity, "设置");
        click(activity, "绑定微信");
        waitFor(() -> shows(activity, "未检测到微信"));
        // The state saved when binding starts is handed back with the reply below, matching it to
        // this request.
        String state = prefs().getString("wechatAuthState", "");
        // The entry activity is built with extras shaped like a successful auth reply (error code
        // 0, code CODE42).
        Robolectric.buildActivity(WXEntryActivity.class, new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("wx.type", "auth").putExtra("wx.errCode", 0).putExtra("wx.code", "CODE42").putExtra("wx.state", state)).setup();
        // The code is only parked in preferences at this point; nothing has reached the backend
        // yet.
        assertEquals("CODE42", prefs().getString("wechatAuthCode", ""));
        // Resuming the main screen sends the parked code. The backend then marks user 1 bound, the
        // parked code is cleared, and the bind entry disappears.
        controller.pause().resume();
        waitFor(() -> backend.users.get(1L).optBoolean("wechatBound"));
        assertEquals("", prefs().getString("wechatAuthCode", ""));
        waitFor(() -> find(activity, "绑定微信") == null);
    }

    @Test
    public void favouritesAndFootprintsAreKeptByTheBackendAndComeBackAtStart() throws Exception {
        MainActivity activity = signedIn();
        click(activity, "商城");
        waitFor(() -> find(activity, "真空保温杯 500ml") != null);
        click(activity, "真空保温杯 500ml");
        waitFor(() -> find(activity, "☆ 收藏") != null);
        click(activity, "☆ 收藏");
        waitFor(() -> find(activity, "★ 已收藏") != null);
        JSONObject user = backend.users.get(1L);
        // Opening the product page recorded it as a footprint, and the star tap recorded it as a
        // favourite. Both lists start with product 101.
        assertEquals(101L, user.getJSONArray("favorites").getLong(0));
        assertEquals(101L, user.getJSONArray("footprints").getLong(0));
        controller.pause().stop().destroy();
        // The local copies keyed by user 1 are removed after the activity is destroyed, so the
        // favourite shown after relaunch can only have come from the backend.
        prefs().edit().remove("mineFavorites:1").remove("mineFootprints:1").apply();
        MainActivity again = launch();
        waitFor(() -> MineStore.favorites(again).length == 1);
        click(again, "我的");
        click(again, "收藏");
        waitFor(() -> find(again, "真空保温杯 500ml") != null);
    }
}
