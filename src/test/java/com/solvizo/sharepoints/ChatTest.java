package com.solvizo.sharepoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ChatTest extends AppTest {
    /**
     * Opens the friends tab and waits until the backend's chats have loaded into the list.
     */
    private MainActivity chats() throws Exception {
        MainActivity activity = signedIn();
        click(activity, "好友");
        waitFor(() -> find(activity, "张然") != null);
        return activity;
    }

    /**
     * Waits for a seeded message of that conversation, which shows its history has loaded.
     */
    private MainActivity chatWithZhang() throws Exception {
        MainActivity activity = chats();
        click(activity, "张然");
        waitFor(() -> shows(activity, "周末一起去爬山吗？"));
        return activity;
    }

    /**
     * The newest message the backend holds, taken by array order.
     */
    private JSONObject lastMessage() {
        return backend.social.messages.optJSONObject(backend.social.messages.length() - 1);
    }

    /** Clicks the swipe action with that label in the chat row of that name. */
    private static void swipeAction(MainActivity activity, String row, String action) {
        waitFor(() -> find(activity, row) != null);
        View swipe = find(activity, row);
        while (!(swipe instanceof ChatSwipeRow)) swipe = (View) swipe.getParent();
        View button = textIn(swipe, action);
        while (!button.isClickable()) button = (View) button.getParent();
        // Unlike AppTest.click, the looper is not idled here, so callers wait or check state
        // directly.
        button.performClick();
    }

    @Test
    public void aGroupAvatarShowsItsLastMembersAndAVoiceIconAnimatesAgainAfterReattaching() throws Exception {
        // A plain Activity hosts the views outside the app's own screens.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(host);
        host.setContentView(frame);
        // Bound before its first layout, then again once measured.
        GroupAvatarView avatar = new GroupAvatarView(host);
        frame.addView(avatar, new FrameLayout.LayoutParams(100, 100));
        // Binding once before layout and again after it, with 3 and then 4 members, checks that
        // the later bind wins.
        avatar.bind(new JSONArray("[{},{},{}]"), "");
        avatar.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        avatar.layout(0, 0, 100, 100);
        avatar.bind(new JSONArray("[{},{},{},{}]"), "");
        settle();
        // One child per member of the last bind.
        assertEquals(4, avatar.getChildCount());
        // A playing voice icon scrolled away and back plays again.
        VoicePlayIconView wave = new VoicePlayIconView(host);
        frame.addView(wave, new FrameLayout.LayoutParams(30, 30));
        wave.setAnimating(true);
        frame.removeView(wave);
        frame.addView(wave, new FrameLayout.LayoutParams(30, 30));
        // Re-attaching the view and starting it again must bring the animation back.
        wave.setAnimating(true);
        settle();
        // The flag is cleared after settle, so the assertion sees only invalidations made during
        // the next 600 ms.
        shadowOf(wave).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shadowOf(wave).wasInvalidated());
    }

    @Test
    public void swipeActionsPinMarkUnreadAndDelete() throws Exception {
        MainActivity activity = chats();
        FriendsStore store = new FriendsStore(activity);
        swipeAction(activity, "张然", "置顶");
        // The pin may be stored after the click returns, hence the wait.
        waitFor(() -> store.isPinned(2));
        swipeAction(activity, "张然", "标为未读");
        // Checked without waiting, so the unread mark must be stored during the click itself.
        assertEquals(1, store.getUnread(2));
        swipeAction(activity, "张然", "删除");
        // The group row still showing while the peer row is gone shows the list has reloaded
        // rather than emptied.
        waitFor(() -> find(activity, "周末爬山群") != null && find(activity, "张然") == null);
        assertTrue(store.isHidden(2));
        // A newer message brings the deleted chat back.
        FriendsApi.send(as("13800000002", "secret2"), 1, "", new JSONObject().put("type", "TEXT").put("text", "还在吗？"));
        click(activity, "通讯录");
        // Switching tabs away and back reloads the chat list.
        click(activity, "聊天");
        waitFor(() -> find(activity, "张然") != null);
        assertFalse(store.isHidden(2));
    }

    @Test
    public void aTextIsSentAndTheReplyArrives() throws Exception {
        MainActivity activity = chatWithZhang();
        type(activity, "消息输入框", "好呀，几点出发？");
        click(activity, "发送");
        waitFor(() -> "好呀，几点出发？".equals(lastMessage().optString("text")));
        // Sender 1 is the signed-in user.
        assertEquals(1L, lastMessage().optLong("senderId"));
        // The input box is emptied once the send finishes.
        waitFor(() -> shows(activity, "好呀，几点出发？") && activity.chat.bar.input.getText().length() == 0);
        FriendsApi.send(as("13800000002", "secret2"), 1, "", new JSONObject().put("type", "TEXT").put("text", "八点山脚见"));
        waitFor(() -> shows(activity, "八点山脚见"));
        // Back on the list: a chat's newest message orders it, kept or not; the kept history is searched.
        activity.goBack();
        // The short sleeps let the clock move on, so consecutive messages do not share a
        // millisecond and the order checks below are strict.
        Thread.sleep(5);
        FriendsApi.send(as("13800000003", "secret3"), 0, backend.social.groups.getJSONObject(0).getString("groupNo"), new JSONObject().put("type", "TEXT").put("text", "明早见"));
        click(activity, "通讯录");
        click(activity, "聊天");
        waitFor(() -> shows(activity, "明早见") && shows(activity, "八点山脚见"));
        // The group's newer message puts it above the direct chat; after the next direct message
        // the order flips.
        assertTrue(texts(activity).indexOf("周末爬山群") < texts(activity).indexOf("张然"));
        Thread.sleep(5);
        FriendsApi.send(as("13800000002", "secret2"), 1, "", new JSONObject().put("type", "TEXT").put("text", "出门了"));
        click(activity, "通讯录");
        click(activity, "聊天");
        waitFor(() -> shows(activity, "出门了"));
        assertTrue(texts(activity).indexOf("张然") < texts(activity).indexOf("周末爬山群"));
        click(activity, "搜索");
        type(activity, "搜索联系人、群聊或聊天记录", "周末一起去");
        click(activity, "搜索");
        // The query matches only text in the direct chat's seeded history, so the group row drops
        // out of the results.
        waitFor(() -> find(activity, "张然") != null && find(activity, "周末爬山群") == null);
    }

    @Test
    public void aVoiceMessageIsRecordedSentAndPlayed() throws Exception {
        // With the permission granted, recording starts without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = chatWithZhang();
        click(activity, "切换语音输入");
        View hold = find(activity, "按住 说话");
        long now = SystemClock.uptimeMillis();
        // The recording's file name carries the wall-clock millisecond at which it starts, which
        // the test cannot know. So a file is written for every millisecond between the two
        // readings around the touch-down.
        long before = System.currentTimeMillis();
        hold.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        long after = System.currentTimeMillis();
        // The microphone writes the recording; here the test does, under each name it may have.
        for (long at = before; at <= after; at++) {
            try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "voice_" + at + ".m4a"))) {
                out.write(new byte[2048]);
            }
        }
        // The real wait and the up event's 900 ms time both give the recording a length before
        // release.
        Thread.sleep(900);
        hold.dispatchTouchEvent(MotionEvent.obtain(now, now + 900, MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor(() -> "VOICE".equals(lastMessage().optString("type")));
        String id = String.valueOf(lastMessage().optLong("id"));
        // Without this media info, ShadowMediaPlayer cannot prepare the voice URL; here it gets a
        // 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(base + lastMessage().optString("mediaUrl"))),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        waitFor(() -> root(activity).findViewWithTag("voice_play_icon") != null);
        View bubble = root(activity).findViewWithTag("voice_play_icon");
        while (!bubble.isClickable()) bubble = (View) bubble.getParent();
        bubble.performClick();
        waitFor(() -> id.equals(VoicePlayer.get().playingMessageId()));
        // VoicePlayer is a shared instance, so stopping it keeps playback from carrying into other
        // tests.
        VoicePlayer.get().stop();
    }

    @Test
    public void anImageIsUploadedSentAndOpenedInTheGallery() throws Exception {
        MainActivity activity = chatWithZhang();
        activity.chat.bar.plusBtn.performClick();
        click(activity, "相册");
        // The gallery tap must start a GET_CONTENT pick for a result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://com.example.gallery/picked/apple.png");
        byte[] png = java.nio.file.Files.readAllBytes(new File("stubs/backend/assets/products/apple.png").toPath());
        // The picked content URI is made to return a seeded PNG's bytes, and the result is then
        // delivered as if a gallery app had answered.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png));
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> "IMAGE".equals(lastMessage().optString("type")));
        String url = lastMessage().optString("mediaUrl");
        // The backend records each upload under the URL that the message refers to.
        assertTrue(backend.uploads.containsKey(url));
        waitFor(() -> root(activity).findViewWithTag("chat_image") != null);
        // Resetting first ensures the latest dialog comes from the tap below.
        ShadowDialog.reset();
        View image = root(activity).findViewWithTag("chat_image");
        while (!image.isClickable()) image = (View) image.getParent();
        image.performClick();
        // Waits for the dialog and for at least two logged GETs of the image URL, the count the
        // test treats as both the bubble and the gallery having loaded it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && backend.log.stream().filter(("GET " + url)::equals).count() >= 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aChatNotificationOpensItsConversation() throws Exception {
        storeSession("13800000001", "secret1");
        // These extras stand in for a tap on a chat notification, naming the account, the peer and
        // the display name.
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("chatNotification", true)
                .putExtra("chatAccount", 1L).putExtra("chatPeer", 2L).putExtra("chatGroup", "").putExtra("chatName", "张然");
        controller = Robolectric.buildActivity(MainActivity.class, tapped).setup();
        MainActivity activity = controller.get();
        waitFor(() -> shows(activity, "周末一起去爬山吗？"));
        // The notification service records the peer it opened in a static field.
        assertEquals(2L, AppNotificationService.openPeer);
        // The stored session must keep the sign-in prompt from showing.
        assertFalse(shows(activity, "登录 / 注册"));
    }
}
