/*
 * Checks rewards: completing and claiming the invite task, the invite sheet and its shared poster,
 * and the campaign popup's choice to stay silent for the day. Friends register through the login
 * endpoint with code SP0001 before the app starts, so the first load already reflects the new
 * invite.
 */
package com.solvizo.sharepoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RewardTest extends AppTest {
    @Test
    public void aFriendsRegistrationCompletesTheInviteTaskWhichIsClaimedOnce() throws Exception {
        // A login for an unknown phone registers it, and the invite code ties the new account to
        // SP0001's owner.
        new ApiClient(base).post("/api/app/auth/login",
                new JSONObject().put("phone", "13900000011").put("password", "pass123").put("inviteCode", "SP0001"));
        MainActivity activity = signedIn();
        click(activity, "任务中心");
        assertTrue(shows(activity, "邀请好友注册  +50可转发积分"));
        click(activity, "领取");
        waitFor(() -> shows(activity, "已领取"));
        // Claiming adds the task's 50 points, which brings user 1 to 1250.
        assertEquals(1250, backend.users.get(1L).optLong("points"));
        // Signing in from the task center shows the card's new state there.
        click(activity, "去签到");
        waitFor(() -> find(activity, "去签到") == null && findAll(activity, "已领取").size() == 2);
        // Signing in adds 10 more, for 1260. The sign-in card then also reads 已领取, so two such
        // labels show.
        assertEquals(1260, backend.users.get(1L).optLong("points"));
    }

    @Test
    public void theInviteSheetShowsTheUsersOwnCodeAndSharesThePoster() throws Exception {
        new ApiClient(base).post("/api/app/auth/login",
                new JSONObject().put("phone", "13900000012").put("password", "pass123").put("inviteCode", "SP0001"));
        MainActivity activity = signedIn();
        click(activity, "邀请好友");
        assertTrue(shows(activity, "我的邀请码 SP0001"));
        assertTrue(shows(activity, "已邀请 1 人"));
        click(activity, "分享邀请海报");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes out through a chooser that wraps the send intent. That intent carries the
        // invite link as text and the poster as a stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(BuildConfig.INVITE_BASE_URL + "/invite/SP0001", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theCampaignPopupStaysSilentForTheRestOfTheDay() throws Exception {
        MainActivity activity = signedIn();
        settle();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        ((CheckBox) popup.getWindow().getDecorView().findViewWithTag("growth_campaign_silent_today")).setChecked(true);
        popup.dismiss();
        controller.pause().stop().destroy();
        // The recorded dialog is cleared so that the check after relaunch cannot see the old
        // popup.
        ShadowDialog.reset();
        MainActivity again = launch();
        waitFor(() -> find(again, "我的") != null);
        settle();
        // With silence chosen, the relaunch shows no popup, yet the 活动中心 entry still opens it on
        // demand.
        assertNull(ShadowDialog.getLatestDialog());
        click(again, "活动中心");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
