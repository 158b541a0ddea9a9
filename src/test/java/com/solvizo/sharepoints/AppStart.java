package com.solvizo.sharepoints;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.solvizo.backend.Backend;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the backend stand-in on the port BuildConfig names, then the app from
 * SplashActivity under Robolectric; the first screen goes to target/first-screen.png and its texts
 * are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Backend backend = new Backend("stubs/backend/seed.json");
        // No apiBase is stored here, unlike in AppTest, so the backend must listen on the very
        // port the built URL names.
        backend.start(Uri.parse(BuildConfig.API_BASE_URL).getPort());
        try {
            // The intent SplashActivity starts, extras included, is reused to build MainActivity.
            Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // Throws an AssertionError after 15 s if no text ever shows.
            AppTest.waitFor(() -> !AppTest.texts(activity).isEmpty());
            // The extra second of looper time lets posted work finish before the capture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View screen = activity.getWindow().getDecorView();
            // createBitmap throws if the decor view has not been laid out to a non-zero size.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("First screen (target/first-screen.png): " + AppTest.texts(activity));
        } finally {
            backend.stop();
            // The same preferences file that AppTest uses is cleared, so a stored session does not
            // leak into other tests.
            RuntimeEnvironment.getApplication().getSharedPreferences("share-points", 0).edit().clear().apply();
        }
    }
}
