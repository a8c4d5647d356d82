/*
 * Robolectric test that plays the host game. It registers a launcher activity that hands every
 * launch to the notification manager, then sends a run of alarms and prints what the notification
 * manager shows. It replays the quiz notification's tap intent twice as activity launches and
 * prints the analytics log lines. It makes no assertions, so it passes unless a call throws; its
 * result is the printed output.
 */
package com.pridatra.unity.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.pridatra.unity.notification.model.AlarmInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the game's part, as a Unity game would on Android 15: its launch activity hands every
 * launch to handlerAppLaunch, and it sends alarms. Run with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /** The game's launch activity. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every creation of this activity, including one started by a notification tap, goes
            // through handlerAppLaunch, which is how taps reach the manager in these tests.
            UnityNotificationManager.getInstance().handlerAppLaunch(this);
        }
    }

    /**
     * Registers GameActivity with a MAIN/LAUNCHER filter in the shadow package manager, so
     * getLaunchIntentForPackage, as NotificationReceiver calls it, resolves to this activity.
     */
    static void registerLauncher(Context context) {
        ComponentName component = new ComponentName(context, GameActivity.class);
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    static AlarmInfo alarm(String id, boolean quiz) {
        AlarmInfo alarmInfo = new AlarmInfo();
        alarmInfo.id = id;
        alarmInfo.quiz = quiz;
        // pushEvent is derived from the id, so "daily" logs as push_daily; layoutName stays null.
        alarmInfo.pushEvent = "push_" + id;
        return alarmInfo;
    }

    @Test
    public void play() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        registerLauncher(context);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // daily is sent twice to show its messages rotating, weekly is expected to return false
        // because it has no messages, and quiz_daily takes the quiz path.
        for (AlarmInfo alarmInfo : new AlarmInfo[] {alarm("daily", false), alarm("daily", false),
                alarm("night", false), alarm("weekly", false), alarm("quiz_daily", true)}) {
            // The source value 1 is passed through and appears as the from param of logged events.
            boolean sent = UnityNotificationManager.getInstance().sendNotification(context, alarmInfo, 1);
            System.out.println("sendNotification(" + alarmInfo.id + ", quiz=" + alarmInfo.quiz + ") returned " + sent);
        }
        for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            System.out.println("shown: id=" + shown.getId() + " channel=" + notification.getChannelId()
                    + " title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // The tap on the last notification sent, the quiz's, opens the game's launch activity.
        Notification quiz = shadowOf(notificationManager).getNotification(
                UnityNotificationCache.getInstance().getNotificationRequestCode(context, "quiz_daily"));
        // getSavedIntent returns the intent wrapped in the PendingIntent without firing it, so it
        // can serve directly as an activity launch intent.
        Intent tap = shadowOf(quiz.contentIntent).getSavedIntent();
        // Launching twice with the same intent shows how handlerAppLaunch treats a repeated tap;
        // the manager test expects only one click event from it.
        for (int i = 1; i <= 2; i++) {
            Robolectric.buildActivity(GameActivity.class, tap).setup();
            // Idling the main looper runs work posted during the launch, so events it logs are
            // present before the log is read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("launch " + i + " of the game with the tap's intent done");
        }
        // Each logged event appears under tag FirebaseAnalytics as its name followed by key=value
        // pairs.
        for (ShadowLog.LogItem event : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            System.out.println("event: " + event.msg);
        }
    }
}
