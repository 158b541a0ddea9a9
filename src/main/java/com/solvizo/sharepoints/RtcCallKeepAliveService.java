/*
 * Shows an ongoing, silent call notification and runs as a foreground service while a call is
 * live; it holds no call state of its own. The service type is microphone, plus camera for video
 * calls. Tapping the notification reopens the call screen for the same call id and account.
 */
package com.solvizo.sharepoints;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that keeps the process alive during a call.
 * The RTC engine itself stays in RtcCallActivity.
 */
public final class RtcCallKeepAliveService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent stops the service. START_NOT_STICKY keeps the system from recreating the
        // service after it is killed.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "rtc_active", "进行中的好友通话", NotificationManager.IMPORTANCE_LOW);
            // No sound on the channel, so the notification does not ring over the call.
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with this call's
        // id and account.
        PendingIntent open = PendingIntent.getActivity(this, 9271,
                RtcCallActivity.intent(this, intent.getStringExtra("callId"),
                        intent.getLongExtra("account", 0)),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "rtc_active")
                : new Notification.Builder(this))
                .setSmallIcon(R.drawable.ic_chat_notification)
                .setContentTitle("好友通话进行中")
                .setContentText("点击返回通话")
                .setContentIntent(open).setOngoing(true).setCategory(Notification.CATEGORY_CALL).build();
        // Android Q and later take a service type. Example: video=true gives MICROPHONE | CAMERA,
        // and voice gives MICROPHONE alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    | (intent.getBooleanExtra("video", false)
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0);
            startForeground(9271, notification, type);
        } else startForeground(9271, notification);
        return START_NOT_STICKY;
    }
}
