/*
 * Static wrappers, each a single call to a constructor or method that only exists on newer Android
 * API levels, which gathers those references into one class. None of them checks the SDK version,
 * so a caller on an older device must not reach them.
 */
package com.solvizo.sharepoints;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.window.OnBackInvokedDispatcher;
import android.window.SplashScreen;

import java.io.IOException;
import java.io.InputStream;

public final class NewerApiCalls {
    public static void noOp() {
    }

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    /**
     * Calls the three-argument startForeground overload that takes a foreground service type,
     * which was added in API 29.
     */
    public static void startForegroundWithType(RtcCallKeepAliveService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static ComponentName startCallService(RtcCallActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    public static void noOpCalls() {
    }

    public static void noOpSpare() {
    }

    /**
     * Uses the InputStream constructor of android.media.ExifInterface, which was added in API 24.
     */
    public static ExifInterface openExifInterface(InputStream input) throws IOException {
        return new ExifInterface(input);
    }

    /**
     * getOnBackInvokedDispatcher exists only from API 33, and getSplashScreen below exists only
     * from API 31.
     */
    public static OnBackInvokedDispatcher getBackDispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    public static SplashScreen fetchSplashScreen(MainActivity activity) {
        return activity.getSplashScreen();
    }
}
