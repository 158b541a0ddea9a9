/*
 * Covers sign-in and the session: registering with an invite code, a wrong password, an empty
 * field, a stored session, a session the backend refuses, invite links passed through the splash
 * screen, and the LoginGate overlay's dismissal. signInPage() launches with no session and waits
 * for the phone field. Tests type into fields by their hints, then check the screen, the stored
 * preferences and the backend log.
 */
package com.solvizo.sharepoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SignInTest extends AppTest {
    private MainActivity signInPage() {
        MainActivity activity = launch();
        waitFor(() -> find(activity, "手机号") != null);
        return activity;
    }

    @Test
    public void newPhoneRegistersWithInviteCodeAndReachesTheTabs() {
        // Notification permission is denied up front; the app still asks for it after
        // registration, as the last check shows.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = signInPage();
        type(activity, "手机号", "13900000009");
        type(activity, "密码", "pass123");
        type(activity, "邀请码（选填）", "SP0001");
        click(activity, "登录 / 注册");
        waitFor(() -> find(activity, "本地生活") != null);
        assertTrue(prefs().getBoolean("loggedIn", false));
        long userId = prefs().getLong("userId", 0);
        // The new user's invitedBy is user 1, the owner of SP0001.
        assertEquals(1L, backend.users.get(userId).optLong("invitedBy"));
        // Reaching the tabs must also load the home data from the backend.
        assertTrue(backend.log.contains("GET /api/app/home"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void wrongPasswordShowsTheBackendsMessage() {
        MainActivity activity = signInPage();
        type(activity, "手机号", "13800000001");
        type(activity, "密码", "wrong-one");
        click(activity, "登录 / 注册");
        waitFor(() -> shows(activity, "手机号或密码错误"));
        // A failed login leaves the stored sign-in flag false.
        assertFalse(prefs().getBoolean("loggedIn", false));
        // The sign-in button is an ActionButton that failed back to its idle, tappable state.
        assertTrue(find(activity, "登录 / 注册") instanceof ActionButton && find(activity, "登录 / 注册").isEnabled());
    }

    @Test
    public void anEmptyFieldSendsNothing() {
        MainActivity activity = signInPage();
        type(activity, "手机号", "13800000001");
        click(activity, "登录 / 注册");
        settle();
        // With no password typed, the app shows its prompt and sends no login request.
        assertTrue(shows(activity, "请输入密码"));
        assertFalse(backend.log.contains("POST /api/app/auth/login"));
    }

    @Test
    public void aStoredSessionGoesStraightIn() throws Exception {
        storeSession("13800000002", "secret2");
        MainActivity activity = launch();
        waitFor(() -> find(activity, "本地生活") != null);
        assertTrue(find(activity, "登录 / 注册") == null);
    }

    @Test
    public void theGateStoppedWhileFadingOutStillHandsOn() {
        // A plain activity hosts LoginGate directly, so the check covers the gate alone, outside
        // MainActivity.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout host = new FrameLayout(screen);
        screen.setContentView(host);
        LoginGate gate = new LoginGate(host, new NativeDesign(host.getContext()));
        gate.show(0);
        // A one-element array lets the callback lambda record that it ran.
        boolean[] handedOn = {false};
        gate.dismiss(() -> handedOn[0] = true);
        // Released 800 ms on, while the fade-out (from 720 ms, 200 ms long) runs.
        new Handler(Looper.getMainLooper()).postDelayed(gate::release, 800);
        settle();
        // The callback must still run even though release came in the middle of the fade-out.
        assertTrue(handedOn[0]);
    }

    @Test
    public void aSessionTheBackendRefusesGoesBackToSignIn() {
        // The stored token is one the backend refuses, so the launch must end on the sign-in form
        // with the flag cleared.
        prefs().edit().putBoolean("loggedIn", true).putLong("userId", 1).putString("sessionToken", "stale").apply();
        MainActivity activity = launch();
        waitFor(() -> find(activity, "登录 / 注册") != null);
        assertFalse(prefs().getBoolean("loggedIn", false));
    }

    @Test
    public void anInviteLinkFillsTheInviteCode() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.INVITE_BASE_URL + "/invite/SP0002"));
        // The splash screen reads the code from the link's path and forwards it to the next
        // activity as the pendingInviteCode extra.
        Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class, link).setup().get()).getNextStartedActivity();
        assertEquals("SP0002", next.getStringExtra("pendingInviteCode"));
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity activity = controller.get();
        // The forwarded code appears as shown text, filled in on the sign-in form.
        waitFor(() -> find(activity, "SP0002") != null);
    }
}
