/*
 * Drives the friends area of the signed-in app against the test backend and checks both the
 * screens and the backend's stored records. It covers adding a friend by phone and giving a
 * remark, creating a group, liking a moment and supporting a wish, and a voice call through
 * ringing, answer, a network outage and hang-up. It also covers a pushed message reaching the
 * banner and the storage page's chat count. Each test starts from signedIn() or friendsTab(), acts
 * through visible labels, and waits with waitFor for asynchronous replies before asserting.
 */
package com.solvizo.sharepoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.format.Formatter;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class FriendsTest extends AppTest {
    /**
     * Opens the friends tab, then one of its inner tabs by label; callers pass "通讯录" or "发现".
     */
    private MainActivity friendsTab(String tab) throws Exception {
        MainActivity activity = signedIn();
        click(activity, "好友");
        click(activity, tab);
        return activity;
    }

    @Test
    public void aFriendIsAddedByPhoneAndGivenARemark() throws Exception {
        // Creates a client for the new friend's phone before the app searches for it; the remark
        // check below looks this user up as user 4.
        as("13900000021", "pass123");
        MainActivity activity = friendsTab("通讯录");
        // At a top-level tab the page shows no back button.
        assertNull(find(activity, "返回"));
        click(activity, "添加");
        type(activity, "对方的注册手机号", "13900000021");
        click(activity, "添加");
        // The search result shows the phone masked, with the first three and last four digits
        // kept.
        waitFor(() -> find(activity, "139****0021") != null);
        click(activity, "139****0021");
        waitFor(() -> activity.chat != null && activity.chat.title != null);
        // Walks from the chat page to its first child, then that child's first child, reaching the
        // row whose last child opens the menu holding 设置备注.
        ViewGroup top = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.chat.page).getChildAt(0)).getChildAt(0);
        top.getChildAt(top.getChildCount() - 1).performClick();
        waitFor(() -> find(activity, "设置备注") != null);
        click(activity, "设置备注");
        type(activity, "最多 20 个字", "表哥");
        click(activity, "保存");
        // Polls the stored friendship between user 1 and user 4 until the remark is saved; a JSON
        // error becomes a test failure.
        waitFor(() -> {
            try {
                return "表哥".equals(backend.social.friendship(1, 4).optString("remark"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The saved remark then replaces the name on screen.
        waitFor(() -> find(activity, "表哥") != null);
    }

    @Test
    public void aGroupIsCreatedWithThePickedFriends() throws Exception {
        // Sets the remark directly in backend data before the app loads the contacts.
        backend.social.friendship(1, 2).put("remark", "老张");
        MainActivity activity = friendsTab("通讯录");
        click(activity, "发起群聊");
        // Two matches for each name is the sign the picker has loaded; each click then taps one of
        // them.
        waitFor(() -> findAll(activity, "老张").size() == 2 && findAll(activity, "王五").size() == 2);
        click(activity, "老张");
        click(activity, "王五");
        // The done button counts the picks, here 2.
        click(activity, "完成(2)");
        // Groups go from the 1 already stored to 2.
        waitFor(() -> backend.social.groups.length() == 2);
        JSONObject group = backend.social.groups.getJSONObject(1);
        // The default name joins the creator's and the picked members' real names with "、"; the
        // remark 老张 is not used.
        assertEquals("李晓、张然、王五", group.getString("name"));
        // Three members: the creator plus the two picked.
        assertEquals(3, group.getJSONArray("members").length());
        String groupNo = group.getString("groupNo");
        // Creating the group also opens its chat, which shows the creation notice.
        waitFor(() -> activity.chat != null && groupNo.equals(activity.chat.groupNo) && shows(activity, "创建了群聊"));
    }

    @Test
    public void aMomentIsLikedAndAWishSupported() throws Exception {
        MainActivity activity = friendsTab("发现");
        click(activity, "朋友圈");
        waitFor(() -> find(activity, "赞 0") != null);
        click(activity, "赞 0");
        waitFor(() -> find(activity, "赞 1") != null);
        // The moment's likers list holds the signed-in user's id 1.
        assertEquals(1L, backend.social.moments.getJSONObject(0).getJSONArray("likers").getLong(0));
        // Closes the moments page so the wish square can be opened from the discover list.
        activity.closePage();
        click(activity, "祈愿广场");
        waitFor(() -> find(activity, "为 TA 助力") != null);
        click(activity, "为 TA 助力");
        waitFor(() -> backend.social.wishes.optJSONObject(0).optJSONArray("supporters").length() == 1);
        waitFor(() -> find(activity, "已助力") != null);
    }

    @Test
    public void aCallRingsIsAnsweredJoinsAndEnds() throws Exception {
        // Granted first so the call can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = signedIn();
        // Places a voice call to user 2; the call screen starts as a separate activity, which the
        // test rebuilds from the recorded intent.
        activity.startCall(2, "VOICE");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        JSONObject call = backend.social.calls.getJSONObject(0);
        // The call id is 32 lowercase hex characters.
        assertTrue(call.getString("id").matches("[a-f0-9]{32}"));
        ActivityController<RtcCallActivity> caller = Robolectric.buildActivity(RtcCallActivity.class, screen).setup();
        waitFor(() -> textsOf(caller.get().getWindow().getDecorView()).toString().contains("呼叫中"));
        // The microphone is taken back meanwhile: the answered call asks for it once, and the polls,
        // one of them lost on the network, ask nothing more while the request is open.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ApiClient zhang = as("13800000002", "secret2");
        // User 2 sees the same call as incoming and accepts it.
        assertEquals(call.getString("id"), zhang.get("/api/app/social/calls/incoming").getString("id"));
        zhang.post("/api/app/social/calls/" + call.getString("id") + "/accept", new JSONObject());
        // The answered call asks for the now-denied microphone; that request object is kept for
        // comparison.
        waitFor(() -> shadowOf(caller.get()).getLastRequestedPermission() != null);
        Object asked = shadowOf(caller.get()).getLastRequestedPermission();
        // Stopping the backend makes the screen's polls fail and show the connection error.
        backend.stop();
        waitFor(() -> textsOf(caller.get().getWindow().getDecorView()).toString().contains("无法连接后端"));
        // Restarts on the same port, parsed as the text after the last colon of base.
        backend.start(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
        waitFor(() -> textsOf(caller.get().getWindow().getDecorView()).toString().contains("正在接通"));
        settle();
        // Still the same request object: no new permission request was made through the outage and
        // recovery.
        assertSame(asked, shadowOf(caller.get()).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Delivers the grant as the answer to request code 41, after which the keep-alive service
        // must start.
        caller.get().onRequestPermissionsResult(41, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(started -> RtcCallKeepAliveService.class.getName().equals(started.getComponent().getClassName())));
        // The other side hangs up; the caller's screen finishes and the backend marks the call
        // ENDED.
        zhang.post("/api/app/social/calls/" + call.getString("id") + "/end", new JSONObject());
        waitFor(() -> caller.get().isFinishing());
        assertEquals("ENDED", call.getString("status"));
        // Takes the activity through its remaining lifecycle steps.
        caller.pause().stop().destroy();
    }

    @Test
    public void anotherUsersMessageReachesTheBanner() throws Exception {
        MainActivity activity = signedIn();
        click(activity, "好友");
        ServiceController<AppNotificationService> service = Robolectric.buildService(AppNotificationService.class).create().startCommand(0, 1);
        // Waits until the service has stored a cursor for user 1 (−1 means none yet), so the
        // message posted next comes after that starting point.
        waitFor(() -> prefs().getLong("incoming_notice_cursor_1", -1) >= 0);
        // User 2 sends a text to user 1.
        as("13800000002", "secret2").post("/api/app/social/chat/messages",
                new JSONObject().put("peerUserId", 1).put("type", "TEXT").put("text", "在吗？"));
        // The latest dialog is the banner, and it must be showing with the text.
        waitFor(() -> {
            Dialog banner = ShadowDialog.getLatestDialog();
            return banner != null && banner.isShowing() && textsOf(banner.getWindow().getDecorView()).toString().contains("在吗？");
        });
        // The text also appears on the activity's own screen.
        waitFor(() -> shows(activity, "在吗？"));
        service.destroy();
    }

    @Test
    public void theStorageCountsTheKeptChatsAndClearsThem() throws Exception {
        MainActivity activity = signedIn();
        click(activity, "好友");
        waitFor(() -> find(activity, "张然") != null);
        click(activity, "张然");
        // Opening the chat loads one message, making one kept conversation.
        waitFor(() -> activity.chat.messages.length() == 1);
        activity.goBack();
        click(activity, "我");
        click(activity, "储存空间");
        assertTrue(shows(activity, "1 个会话"));
        click(activity, "清空聊天记录");
        assertTrue(shows(activity, "0 个会话"));
        activity.goBack();
        // Back on the profile tab, the storage label matches FriendsStore's estimate, formatted as
        // a short file size and computed after clearing.
        assertTrue(find(activity, Formatter.formatShortFileSize(activity, new FriendsStore(activity).estimateStorageBytes())) != null);
    }
}
