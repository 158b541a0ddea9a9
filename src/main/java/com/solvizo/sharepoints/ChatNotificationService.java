/*
 * Runs as a foreground service that polls the chat session list for the logged-in account. It
 * posts a message notification whenever a session's last message id moves forward. start() saves
 * the API base and launches the service, and onStartCommand() shows the ongoing status
 * notification and schedules poll() once. poll() compares each session with the last id saved in
 * shared preferences for that account, skipping the conversation flagged as open on screen by the
 * UI-state statics. onDestroy() stops polling and clears the posted message notifications.
 */
package com.solvizo.sharepoints;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatNotificationService extends Service {
    private static final int NOTIFY_ID=9200;
    private static final String SERVICE_CHANNEL="chat_connection";
    /**
     * These are set outside this class and read on the worker thread, hence volatile. openGroup is
     * non-empty for an open group chat; otherwise openPeer identifies the open direct chat.
     */
    static volatile boolean uiVisible; static volatile String openGroup=""; static volatile long openPeer;
    /**
     * A single thread, so two polls never overlap.
     */
    private final ScheduledExecutorService worker=Executors.newSingleThreadScheduledExecutor();
    private SharedPreferences prefs; private long account; private boolean started;
    /**
     * Does nothing unless the user is logged in. The base URL is saved because poll() reads it
     * from preferences, not from the intent. Any RuntimeException while starting is swallowed, so
     * the caller gets no sign of failure.
     */
    static void start(Context context,String savedBase){SharedPreferences settings=context.getSharedPreferences("share-points",MODE_PRIVATE);if(!settings.getBoolean("loggedIn",false))return;settings.edit().putString("chatApiBase",savedBase).apply();Intent intent=new Intent(context,ChatNotificationService.class);try{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)context.startForegroundService(intent);else context.startService(intent);}catch(RuntimeException ignored){}}
    @Override public void onCreate(){super.onCreate();prefs=getSharedPreferences("share-points",MODE_PRIVATE);}
    /**
     * startForeground runs on every start command, but the started flag schedules polling only
     * once. With a fixed delay, each poll begins four seconds after the previous one ends, and the
     * first begins at once. START_NOT_STICKY leaves the service stopped if the system kills it.
     */
    @Override public int onStartCommand(Intent intent,int flags,int start){NotificationManager manager=getSystemService(NotificationManager.class);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){NotificationChannel channel=new NotificationChannel(SERVICE_CHANNEL,"聊天连接状态",NotificationManager.IMPORTANCE_LOW);channel.setSound(null,null);channel.setShowBadge(false);manager.createNotificationChannel(channel);}Intent open=new Intent(this,MainActivity.class);PendingIntent pending=PendingIntent.getActivity(this,0,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);Notification.Builder builder=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(this,SERVICE_CHANNEL):new Notification.Builder(this);Notification note=builder.setSmallIcon(R.drawable.ic_chat_notification).setContentTitle("星桥消息服务").setContentText("保持聊天消息连接，可在通知设置关闭提醒").setContentIntent(pending).setOngoing(true).build();startForeground(NOTIFY_ID,note);if(!started){started=true;worker.scheduleWithFixedDelay(this::poll,0,4,TimeUnit.SECONDS);}return START_NOT_STICKY;}
    /**
     * The account is checked again after the network fetch, since it may have changed meanwhile,
     * and a mismatch drops the result. On an account's first complete pass, initialized is false,
     * so each session's last id is saved without notifying and any existing backlog stays silent.
     * The saved id is updated before the check, so each id notifies at most once. For example,
     * with 40 saved and 42 fetched, unread and sent by someone else, one notification goes out;
     * the next poll compares 42 with 42 and stays quiet.
     */
    private void poll(){try{if(!prefs.getBoolean("loggedIn",false)){stopSelf();return;}long userId=prefs.getLong("userId",0);account=userId;ApiClient api=new ApiClient(prefs.getString("chatApiBase",BuildConfig.API_BASE_URL));api.setUserId(userId);api.setSessionToken(prefs.getString("sessionToken",""));JSONArray sessions=FriendsApi.fetchSessions(api);if(userId!=prefs.getLong("userId",0)||!prefs.getBoolean("loggedIn",false))return;String ready="chat_notification_initialized_"+userId;boolean initialized=prefs.getBoolean(ready,false);for(int i=0;i<sessions.length();i++){JSONObject session=sessions.optJSONObject(i);if(session==null||!session.optString("sysType","").isEmpty())continue;String group=session.optString("groupNo","");long peer=session.optLong("peerUserId",0);long last=session.optLong("lastMessageId",0);if(last==0)continue;String sessionKey="chat_notified_"+userId+"_"+group+"_"+peer;long previous=prefs.getLong(sessionKey,0);prefs.edit().putLong(sessionKey,last).apply();
                // Only notify for new messages from others, and not for the conversation currently open on screen.
                if(initialized&&last>previous&&session.optInt("unread")!=0&&session.optLong("lastSenderId")!=userId&&!(uiVisible&&((!group.isEmpty()&&group.equals(openGroup))||(group.isEmpty()&&openGroup.isEmpty()&&openPeer==peer)))&&prefs.getBoolean("notifyFriendsChat",true))notifyMessage(session,userId,sessionKey.hashCode());}
            // The ready flag is set only after a pass completes; an exception skips it, and the
            // next poll tries again.
            prefs.edit().putBoolean(ready,true).apply();}catch(Exception ignored){}}
    /**
     * Channel sound and vibration cannot be changed once a channel exists, so each combination of
     * the three settings gets its own channel id. For example, popup on, sound off and vibrate on
     * gives "chat_message_popup_silent_vibrate". The session key hash serves as both the
     * pending-intent request code and the notification id, so each session keeps its own chat
     * extras and a newer message replaces that session's earlier notification. Before Android O,
     * the builder carries the sound and an 80 ms vibration instead. From API 33 on, nothing is
     * posted without notification permission.
     */
    private void notifyMessage(JSONObject session,long recipient,int id){NotificationManager manager=getSystemService(NotificationManager.class);boolean popup=prefs.getBoolean("notifyFriendsPopup",true);boolean sound=prefs.getBoolean("notifyFriendsSound",true);boolean vibrate=prefs.getBoolean("notifyFriendsVibrate",true);String channelId="chat_message_"+(popup?"popup":"quiet")+(sound?"_sound":"_silent")+(vibrate?"_vibrate":"");if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){NotificationChannel channel=new NotificationChannel(channelId,popup?"聊天横幅提醒":"聊天通知栏提醒",popup?NotificationManager.IMPORTANCE_HIGH:NotificationManager.IMPORTANCE_DEFAULT);channel.setDescription("消息声音、振动和弹窗可在 App 消息通知中调整");channel.setSound(sound?RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION):null,new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());channel.enableVibration(vibrate);manager.createNotificationChannel(channel);}PendingIntent pi=PendingIntent.getActivity(this,id,new Intent(this,MainActivity.class).putExtra("chatNotification",true).putExtra("chatAccount",recipient).putExtra("chatPeer",session.optLong("peerUserId")).putExtra("chatGroup",session.optString("groupNo","")).putExtra("chatName",session.optString("name","好友")),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(this,channelId):new Notification.Builder(this);b.setSmallIcon(R.drawable.ic_chat_notification).setContentTitle(session.optString("name","新消息")).setContentText(session.optString("preview","收到一条消息")).setContentIntent(pi).setAutoCancel(true).setCategory(Notification.CATEGORY_MESSAGE).setVisibility(Notification.VISIBILITY_PRIVATE).setPriority(popup?Notification.PRIORITY_HIGH:Notification.PRIORITY_DEFAULT);if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){if(sound)b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));if(vibrate)b.setVibrate(new long[]{0,80});}if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU||checkSelfPermission("android.permission.POST_NOTIFICATIONS")==PackageManager.PERMISSION_GRANTED)manager.notify("friends",id,b.build());}
    /**
     * Shutting the worker down first stops polls from posting again. Only notifications tagged
     * "friends" are cancelled, which leaves the foreground status notification to the service
     * teardown.
     */
    @Override public void onDestroy(){worker.shutdownNow();NotificationManager m=getSystemService(NotificationManager.class);for(StatusBarNotification n:m.getActiveNotifications())if("friends".equals(n.getTag()))m.cancel("friends",n.getId());super.onDestroy();}
    @Override public IBinder onBind(Intent intent){return null;}
}
