/*
 * Builds and posts local notifications for alarms, and sends taps on them back into the app.
 * sendNotification picks quiz content or regular message content and gets a request code for the
 * alarm. It then clears earlier notifications, posts the new one and logs an event with the alarm
 * and message ids. On Android 12 (S) and later, a tap launches the app's activity, and
 * handlerAppLaunch re-broadcasts that intent to NotificationReceiver; on older versions the tap is
 * a broadcast straight to the receiver. One shared instance comes from getInstance, so
 * mLastAlarmUuid persists between calls for as long as that instance lives.
 */
package com.pridatra.unity.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.pridatra.unity.notification.extension.QuizMsg;
import com.pridatra.unity.notification.extension.QuizNotification;
import com.pridatra.unity.notification.model.AlarmInfo;
import com.pridatra.unity.notification.model.MsgInfo;
import com.pridatra.unity.notification.model.NotificationLayoutConfig;
import com.pridatra.unity.notification.receivers.NotificationReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UnityNotificationManager {

    /**
     * Sound and no-sound channels use separate ids because, once a channel exists, recreating it
     * with the same id does not change its sound; buildNotification picks a pair through
     * isSilenceAlarm.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "Pandas";
    public static final String NOTIFICATION_CHANNEL_NAME = "Pandas";
    public static final String NOTIFICATION_CHANNEL_ID_NO_SOUND = "Pandas_No_Sound";
    public static final String NOTIFICATION_CHANNEL_NAME_NO_SOUND = "Pandas_No_Sound";

    /**
     * UUID of the last tap intent that handlerAppLaunch forwarded. It starts empty, so the first
     * tap always passes the repeat check.
     */
    private String mLastAlarmUuid = "";

    /**
     * Acts only on Android S and later, where a tap opens the launcher activity instead of
     * broadcasting. It needs an Activity context, because it reads that activity's current intent;
     * any other context is ignored.
     */
    public void handlerAppLaunch(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context instanceof Activity) {
                Intent intent = ((Activity) context).getIntent();
                Bundle extras = intent.getExtras();
                if (extras != null && extras.size() > 0) {
                    if ("com.pridatra.unity.notification.ACTION_CLICK_NOTIFICATION".equals(intent.getAction())) {
                        String alarmUuid = extras.getString("EXTRA_ALARM_UUID");
                        // A launch intent carrying the same UUID as the last one is dropped, so
                        // one tap is forwarded at most once. A missing or empty UUID never counts
                        // as a repeat, so such intents are forwarded every time.
                        if (!TextUtils.isEmpty(alarmUuid) && TextUtils.equals(alarmUuid, mLastAlarmUuid)) {
                            return;
                        }
                        // Recorded before the flag check, so an intent without the
                        // from-notification flag still becomes the last seen UUID.
                        mLastAlarmUuid = alarmUuid;
                        if (extras.getBoolean("EXTRA_ALARM_FROM_NOTIFICATION", false)) {
                            // Reuses the same intent as an explicit broadcast to
                            // NotificationReceiver, so every extra set in buildNotification (alarm
                            // id, message id, from) travels with it.
                            intent.setClass(context, NotificationReceiver.class);
                            intent.putExtra("EXTRA_ALARM_FROM_NOTIFICATION", true);
                            intent.setAction("com.pridatra.unity.notification.ACTION_CLICK_NOTIFICATION");
                            context.sendBroadcast(intent);
                        }

                    }
                }
            }

        }

    }

    /**
     * Returns false and posts nothing when no quiz or message content is available; otherwise it
     * posts and returns true. Both branches follow the same steps: request code, build, cancel,
     * notify, log. The from value is passed through into the tap intent and the logged event.
     */
    public boolean sendNotification(Context context, AlarmInfo alarmInfo, int from) {
        if (alarmInfo.quiz) {
            QuizMsg quizMsg = QuizNotification.getInstance().getQuizMessage(context);
            if (quizMsg == null) {
                return false;
            }
            // The request code serves both as the notification id and as the PendingIntent request
            // code, so posting the same alarm again replaces its earlier notification.
            int requestCode = UnityNotificationCache.getInstance().getNotificationRequestCode(context, alarmInfo.id);
            Notification notification = QuizNotification.getInstance().buildQuizNotification(context, alarmInfo, quizMsg, requestCode, from);
            // 关闭所有通知
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // When the active-once setting is on, every notification from the app is cleared so
            // only the new one stays visible; otherwise only this alarm's previous notification is
            // removed.
            if (UnityNotificationCache.getInstance().getNotificationActiveOnce(context)) {
                notificationManager.cancelAll();
            } else {
                // 关闭上一次的通知
                notificationManager.cancel(requestCode);
            }
            // 发送通知消息
            notificationManager.notify(requestCode, notification);
            Map<String, Object> map = new HashMap<>();
            map.put("alarm_id", alarmInfo.id);
            map.put("msg_id", quizMsg.id);
            // msg_id and alarm_msg_id always carry the same value.
            map.put("alarm_msg_id", quizMsg.id);
            map.put("from", from);
            FirebaseEvent.getInstance(context).logEvent(alarmInfo.pushEvent, map);
            return true;
        } else {
            MsgInfo msgInfo = UnityNotificationCache.getInstance().getMessageContent(context, alarmInfo);
            if (msgInfo == null) {
                return false;
            }
            int requestCode = UnityNotificationCache.getInstance().getNotificationRequestCode(context, alarmInfo.id);
            Notification notification = buildNotification(context, alarmInfo, msgInfo, requestCode, from);
            // 关闭所有通知
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The "auto_notify" alarm clears all other notifications whatever the active-once
            // setting says.
            if (TextUtils.equals(alarmInfo.id, "auto_notify")) {
                notificationManager.cancelAll();
            }
            if (UnityNotificationCache.getInstance().getNotificationActiveOnce(context)) {
                notificationManager.cancelAll();
            } else {
                // 关闭上一次的通知
                notificationManager.cancel(requestCode);
            }
            // 发送通知消息
            notificationManager.notify(requestCode, notification);
            Map<String, Object> map = new HashMap<>();
            map.put("alarm_id", alarmInfo.id);
            map.put("msg_id", msgInfo.id);
            map.put("alarm_msg_id", msgInfo.id);
            map.put("from", from);
            FirebaseEvent.getInstance(context).logEvent(alarmInfo.pushEvent, map);

            return true;
        }
    }

    /**
     * Builds the notification without posting it. On Android O and later it also registers the
     * chosen channel as a side effect, which must happen before the caller posts with that channel
     * id.
     */
    public Notification buildNotification(Context context,AlarmInfo alarmInfo, MsgInfo msgInfo, int requestCode, int from) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A new random UUID on each build lets handlerAppLaunch tell separate taps apart even
            // when alarm and message ids repeat.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.putExtra("EXTRA_ALARM_FROM_NOTIFICATION", true);
            intent.putExtra("EXTRA_ALARM_UUID", UUID.randomUUID().toString());
        } else {
            intent = new Intent(context, NotificationReceiver.class);
        }
        intent.setAction("com.pridatra.unity.notification.ACTION_CLICK_NOTIFICATION");
        intent.putExtra("EXTRA_REQUEST_CODE", 4097);
        intent.putExtra("EXTRA_ALARM_ID", alarmInfo.id);
        intent.putExtra("EXTRA_MESSAGE_ID", msgInfo.id);
        intent.putExtra("EXTRA_ALARM_FROM", from);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // FLAG_ONE_SHOT lets the intent fire only once. FLAG_IMMUTABLE is required on Android
            // 12 and later, where PendingIntents must declare whether they are mutable.
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
        }
        // 预置铃声
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.watersortpush);
        boolean silence = UnityNotificationCache.getInstance().isSilenceAlarm(context, alarmInfo.id);
        Log.e("Unity", "isSilenceAlarm...silence...." + silence);
        // The channel id and name are picked together, so a silent alarm always lands on the
        // no-sound channel.
        String channelId = silence ? NOTIFICATION_CHANNEL_ID_NO_SOUND : NOTIFICATION_CHANNEL_ID;
        String channelName = silence ? NOTIFICATION_CHANNEL_NAME_NO_SOUND : NOTIFICATION_CHANNEL_NAME;
        // Icons come from the layout config named by alarmInfo.layoutName, with the app icon as a
        // fallback. Priority decides how prominent the notification is on versions before
        // channels, where importance does not apply.
        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(getSmallIconResourcesId(context, alarmInfo.layoutName))
                .setContentTitle(msgInfo.title)
                .setContentText(msgInfo.content)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getLargeIconResourcesId(context, alarmInfo.layoutName)))
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setColor(0xFF8F4A1B)
                // 优先级高于默认设置
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        // The bundled sound is applied only when custom sound is enabled and the alarm is not
        // "auto_notify"; otherwise the builder keeps its default sound.
        if (UnityNotificationCache.getInstance().getNotificationCustomSound(context) && !TextUtils.equals(alarmInfo.id, "auto_notify")) {
            builder.setSound(sound);
        }
        // Runs after the custom-sound step so that silence wins. For example, with custom sound
        // enabled on a silent alarm, the sound is set and then cleared to null, along with
        // vibration.
        if (silence) {
            builder.setSound(null);
            builder.setVibrate(null);
        }
        // Custom RemoteViews are set only below S; from S onward the notification uses the
        // standard template with the title and text set above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            builder.setCustomContentView(getCustomContentView(context, msgInfo.title, msgInfo.content, alarmInfo.layoutName));
            builder.setCustomBigContentView(getCustomBigContentView(context, msgInfo.title, msgInfo.content, alarmInfo.layoutName));
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sound on a channel takes effect only when the channel is first created; later calls with
        // the same id keep its original sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel
                    = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            if (UnityNotificationCache.getInstance().getNotificationCustomSound(context) && !TextUtils.equals(alarmInfo.id, "auto_notify")) {
                notificationChannel.setSound(sound, null);
            }
            if (silence) {
                notificationChannel.setSound(null, null);
            }
            // 注册通道
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return builder.build();
    }

    /**
     * Resolves the layout, then the title view id, then the content view id, all by name. The
     * first missing one (id 0) or a null config falls back to the default layout. For example, a
     * config naming a layout absent from the app gets 0 from getIdentifier and returns the default
     * view.
     */
    private RemoteViews getCustomContentView(Context context, String title, String content, String layoutName) {
        NotificationLayoutConfig notificationLayoutConfig
                = UnityNotificationCache.getInstance().getNotificationLayoutConfig(context, layoutName);
        if (notificationLayoutConfig == null) {
            return getDefaultContentView(context, title, content);
        }
        int layoutId = getNotificationLayoutResourcesId(context, notificationLayoutConfig);
        if (layoutId == 0) {
            return getDefaultContentView(context, title, content);
        }
        int titleId = getNotificationTitleResourcesId(context, notificationLayoutConfig);
        if (titleId == 0) {
            return getDefaultContentView(context, title, content);
        }
        int contentId = getNotificationContentResourcesId(context, notificationLayoutConfig);
        if (contentId == 0) {
            return getDefaultContentView(context, title, content);
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        remoteViews.setTextViewText(titleId, title);
        remoteViews.setTextViewText(contentId, content);

        return remoteViews;

    }

    /**
     * Uses the same lookup as getCustomContentView, so the expanded view uses the same layout as
     * the collapsed one and falls back the same way.
     */
    private RemoteViews getCustomBigContentView(Context context, String title, String content, String layoutName) {
        NotificationLayoutConfig notificationLayoutConfig
                = UnityNotificationCache.getInstance().getNotificationLayoutConfig(context, layoutName);
        if (notificationLayoutConfig == null) {
            return getDefaultContentView(context, title, content);
        }
        int layoutId = getNotificationLayoutResourcesId(context, notificationLayoutConfig);
        if (layoutId == 0) {
            return getDefaultContentView(context, title, content);
        }
        int titleId = getNotificationTitleResourcesId(context, notificationLayoutConfig);
        if (titleId == 0) {
            return getDefaultContentView(context, title, content);
        }
        int contentId = getNotificationContentResourcesId(context, notificationLayoutConfig);
        if (contentId == 0) {
            return getDefaultContentView(context, title, content);
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        remoteViews.setTextViewText(titleId, title);
        remoteViews.setTextViewText(contentId, content);

        return remoteViews;

    }

    /**
     * The fallback layout shows the title and content together with the application's launcher
     * icon.
     */
    private RemoteViews getDefaultContentView(Context context, String title, String content) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.sdk_default_notification_layout);
        remoteViews.setTextViewText(R.id.tv_sdk_default_notification_title, title);
        remoteViews.setTextViewText(R.id.tv_sdk_default_notification_content, content);
        remoteViews.setImageViewResource(R.id.iv_sdk_default_icon, context.getApplicationInfo().icon);
        return remoteViews;
    }

    /**
     * getIdentifier returns 0 when no drawable has that name, so both an unknown icon name and a
     * null config give the app icon.
     */
    private int getSmallIconResourcesId(Context context, String layoutName) {
        NotificationLayoutConfig notificationLayoutConfig
                = UnityNotificationCache.getInstance().getNotificationLayoutConfig(context, layoutName);
        if (notificationLayoutConfig == null) {
            return context.getApplicationInfo().icon;
        }
        String smallIcon = notificationLayoutConfig.smallIcon;
        int id = context.getResources().getIdentifier(smallIcon, "drawable", context.getPackageName());
        if (id == 0) {
            return context.getApplicationInfo().icon;
        } else {
            return id;
        }
    }

    private int getLargeIconResourcesId(Context context, String layoutName) {
        NotificationLayoutConfig notificationLayoutConfig
                = UnityNotificationCache.getInstance().getNotificationLayoutConfig(context, layoutName);
        if (notificationLayoutConfig == null) {
            return context.getApplicationInfo().icon;
        }
        String largeIcon = notificationLayoutConfig.largeIcon;
        // On S and later, a non-empty largeIconS replaces largeIcon; an empty one keeps it. For
        // example, largeIcon "a" with largeIconS "" resolves the drawable "a".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!TextUtils.isEmpty(notificationLayoutConfig.largeIconS)) {
                largeIcon = notificationLayoutConfig.largeIconS;
            }
        }
        int id = context.getResources().getIdentifier(largeIcon, "drawable", context.getPackageName());
        if (id == 0) {
            return context.getApplicationInfo().icon;
        } else {
            return id;
        }
    }

    /**
     * Returns 0 when no layout has that name; callers treat 0 as missing and fall back to the
     * default view.
     */
    private int getNotificationLayoutResourcesId(Context context, NotificationLayoutConfig notificationLayoutConfig) {
        return context.getResources().getIdentifier(notificationLayoutConfig.layout, "layout", context.getPackageName());
    }

    /**
     * Looks up a view id, not a layout, so the title name must match an id declared in the custom
     * layout.
     */
    private int getNotificationTitleResourcesId(Context context, NotificationLayoutConfig notificationLayoutConfig) {
        return context.getResources().getIdentifier(notificationLayoutConfig.title, "id", context.getPackageName());
    }

    private int getNotificationContentResourcesId(Context context, NotificationLayoutConfig notificationLayoutConfig) {
        return context.getResources().getIdentifier(notificationLayoutConfig.content, "id", context.getPackageName());
    }

    /**
     * Returns the single shared instance; every caller therefore shares mLastAlarmUuid.
     */
    public static UnityNotificationManager getInstance(){
        return UnityNotificationManagerHolder.manager;
    }

    /**
     * The holder class is initialized only on the first getInstance call, and class initialization
     * runs once, so exactly one manager is created.
     */
    private static class UnityNotificationManagerHolder {
        private static UnityNotificationManager manager = new UnityNotificationManager();
    }
}
