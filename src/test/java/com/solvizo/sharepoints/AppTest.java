package com.solvizo.sharepoints;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.solvizo.backend.Backend;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Shared helpers: a backend stand-in for each test, signing in, waiting and finding views by text. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected String base;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend("stubs/backend/seed.json");
        base = "http://127.0.0.1:" + backend.start(0);
        prefs().edit().clear().putString("apiBase", base).apply();
        // Notifications are allowed, as after the first sign-in; SignInTest sees the app ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopBackend() {
        if (controller != null) controller.pause().stop().destroy();
        backend.stop();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("share-points", Context.MODE_PRIVATE);
    }

    /** Signs in through the backend, as a stored session the app finds at start. */
    protected JSONObject storeSession(String phone, String password) throws Exception {
        JSONObject session = new ApiClient(base).post("/api/app/auth/login",
                new JSONObject().put("phone", phone).put("password", password));
        prefs().edit().putBoolean("loggedIn", true).putLong("userId", session.getLong("userId"))
                .putString("sessionToken", session.getString("token")).apply();
        return session;
    }

    /** A client signed in as that user, as another phone would be. */
    protected ApiClient as(String phone, String password) throws Exception {
        JSONObject session = new ApiClient(base).post("/api/app/auth/login", new JSONObject().put("phone", phone).put("password", password));
        ApiClient client = new ApiClient(base);
        client.setUserId(session.getLong("userId"));
        client.setSessionToken(session.getString("token"));
        return client;
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        current = controller.get();
        return current;
    }

    /** Starts signed in as the seed's first user, with the tabs shown. */
    protected MainActivity signedIn() throws Exception {
        storeSession("13800000001", "secret1");
        MainActivity activity = launch();
        waitFor(() -> find(activity, "我的") != null);
        return activity;
    }

    /** Runs the main looper, with its clock, until the condition holds (at most 15 s). */
    private static MainActivity current;
    private static final Object shown = new Object() {
        @Override
        public String toString() {
            return current == null ? "nothing" : texts(current).toString();
        }
    };

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; the screen shows " + shown);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    protected static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Every text shown (TextViews and EditText hints) under the activity's window, in order. */
    protected static List<String> texts(MainActivity activity) {
        return textsOf(root(activity));
    }

    protected static List<String> textsOf(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
            else if (((TextView) view).getHint() != null) out.add(((TextView) view).getHint().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    protected static boolean shows(MainActivity activity, String text) {
        for (String shown : texts(activity)) if (shown.contains(text)) return true;
        return false;
    }

    /** The last visible view whose text, hint or description is exactly the given one. */
    protected static View find(MainActivity activity, String text) {
        List<View> found = findAll(activity, text);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Every visible view whose text, hint or description is exactly the given one, in order. */
    protected static List<View> findAll(MainActivity activity, String text) {
        List<View> found = new ArrayList<>();
        search(root(activity), text, found);
        return found;
    }

    private static void search(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                || view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || ((TextView) view).getHint() != null && text.contentEquals(((TextView) view).getHint()))) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) search(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    /** The first view of that type under the given one. */
    protected static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The first TextView under the given view whose text is exactly the given one. */
    protected static View textIn(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = textIn(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the last view with that text, or its nearest clickable parent. */
    protected static void click(MainActivity activity, String text) {
        click(find(activity, text), activity, text);
    }

    /** Clicks the first view with that text, or its nearest clickable parent. */
    protected static void clickFirst(MainActivity activity, String text) {
        List<View> found = findAll(activity, text);
        click(found.isEmpty() ? null : found.get(0), activity, text);
    }

    private static void click(View view, MainActivity activity, String text) {
        assertTrue("no view shows " + text + " in " + texts(activity), view != null);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(MainActivity activity, String hint, String value) {
        ((EditText) find(activity, hint)).setText(value);
    }
}
