/*
 * Robolectric tests of the notification manager through its public calls. They check shown
 * notifications through the shadow NotificationManager and analytics through log lines tagged
 * FirebaseAnalytics. The manager is one process-wide instance, while the tests rely on
 * notifications, preferences and log starting empty for each test. belowS lowers the reported SDK
 * level to reach the branches used before Android 12.
 */
package com.pridatra.unity.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;

import com.pridatra.unity.notification.model.AlarmInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationManagerTest {

    /**
     * The singleton outlives each test, so any state it holds carries over between tests.
     */
    private final UnityNotificationManager manager = UnityNotificationManager.getInstance();
    private Application context;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notificationManager = context.getSystemService(NotificationManager.class);
        // Needed so a tap that opens the app resolves to GameActivity.
        GameExample.registerLauncher(context);
    }

    private Notification send(String alarmId, boolean quiz, String layoutName) {
        AlarmInfo alarmInfo = GameExample.alarm(alarmId, quiz);
        alarmInfo.layoutName = layoutName;
        // Source 2 shows up as from=2 in the logged push event.
        assertTrue(manager.sendNotification(context, alarmInfo, 2));
        return shadowOf(notificationManager).getNotification(
                UnityNotificationCache.getInstance().getNotificationRequestCode(context, alarmId));
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    /** Runs body as on Android 11, below the S branches. */
    private static void belowS(Runnable body) {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is set through reflection; the finally block
        // restores it even when an assertion fails, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            body.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void alarmShowsItsMessagesInTurnAndReplacesItsNotification() {
        assertEquals("Time to sort!", title(send("daily", false, null)));
        assertEquals("Come back!", title(send("daily", false, null)));
        // Both sends of one alarm share its request code, so the second notification replaces the
        // first and only one remains.
        assertEquals(1, shadowOf(notificationManager).size());
        List<String> events = events();
        assertEquals(2, events.size());
        // The lookaheads check, in any param order, that the second event is named after the
        // alarm's push event and carries message daily_2 and source 2.
        assertTrue(events.get(1), events.get(1).matches("push_daily(?=.* alarm_id=daily)(?=.* msg_id=daily_2)(?=.* from=2).*"));
    }

    @Test
    public void alarmWithoutMessagesShowsAndLogsNothing() {
        // weekly has no messages, so send returns false and neither a notification nor an event
        // appears.
        assertFalse(manager.sendNotification(context, GameExample.alarm("weekly", false), 1));
        assertEquals(0, shadowOf(notificationManager).size());
        assertTrue(events().isEmpty());
    }

    @Test
    public void autoNotifyClearsOtherNotifications() {
        send("daily", false, null);
        send("auto_notify", false, null);
        // After the daily and auto_notify sends, only one notification remains.
        assertEquals(1, shadowOf(notificationManager).size());
    }

    @Test
    public void quizShowsTheQuizzesInTurn() {
        assertEquals("Quiz: colours", title(send("quiz_daily", true, null)));
        assertEquals("Quiz: moves", title(send("quiz_daily", true, null)));
        List<String> events = events();
        // Quizzes rotate on their own counter, which starts at quiz_1 for a fresh preferences
        // store.
        assertTrue(events.get(0), events.get(0).contains(" msg_id=quiz_1"));
        assertTrue(events.get(1), events.get(1).contains(" msg_id=quiz_2"));
    }

    @Test
    public void silentAlarmGoesToTheChannelWithoutSound() {
        // The night alarm is expected on the soundless channel, and daily on Pandas, whose sound
        // is the raw watersortpush resource as an android.resource URI built from the package name
        // and resource id.
        assertEquals("Pandas_No_Sound", send("night", false, null).getChannelId());
        assertNull(notificationManager.getNotificationChannel("Pandas_No_Sound").getSound());
        assertEquals("Pandas", send("daily", false, null).getChannelId());
        assertEquals("android.resource://com.pridatra.unity.notification/" + R.raw.watersortpush,
                String.valueOf(notificationManager.getNotificationChannel("Pandas").getSound()));
    }

    @Test
    public void layoutConfigPicksCustomViewsBelowSAndFallsBackToDefault() {
        // Below S the custom layout sets both the collapsed and the expanded view, and an unknown
        // layout name falls back to the default layout for both.
        belowS(() -> {
            Notification custom = send("daily", false, "custom");
            assertEquals(R.layout.custom_notification_layout, custom.contentView.getLayoutId());
            assertEquals(R.layout.custom_notification_layout, custom.bigContentView.getLayoutId());
            Notification unknown = send("night", false, "missing");
            assertEquals(R.layout.sdk_default_notification_layout, unknown.contentView.getLayoutId());
            assertEquals(R.layout.sdk_default_notification_layout, unknown.bigContentView.getLayoutId());
        });
    }

    @Test
    public void layoutConfigPicksIconsAndLargeIconSFromS() {
        Notification notification = send("daily", false, "custom");
        assertEquals(R.drawable.notification_small_icon, notification.getSmallIcon().getResId());
        BitmapDrawable largeIcon = (BitmapDrawable) notification.getLargeIcon().loadDrawable(context);
        // The large icon is checked by its top-left pixel, since getLargeIcon gives a bitmap
        // rather than a resource id.
        assertEquals(0xFF43A047, largeIcon.getBitmap().getPixel(0, 0));
    }

    @Test
    public void tapFromSOnIsForwardedOnceByHandlerAppLaunch() {
        Intent tap = shadowOf(send("daily", false, null).contentIntent).getSavedIntent();
        Robolectric.buildActivity(GameExample.GameActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(GameExample.GameActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // This launch's intent holds only EXTRA_ALARM_UUID "x", and the two tap launches before it
        // are expected to log a single click, so two events remain: the push and one click.
        Robolectric.buildActivity(GameExample.GameActivity.class, new Intent().putExtra("EXTRA_ALARM_UUID", "x")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = events();
        assertEquals(2, events.size());
        assertTrue(events.get(1), events.get(1).matches("notification_click(?=.* alarm_id=daily)(?=.* msg_id=daily_1).*"));
    }

    @Test
    public void tapBelowSReachesTheReceiverWhichOpensTheApp() {
        belowS(() -> {
            try {
                // Below S the content intent is expected to reach NotificationReceiver, which logs
                // the click and starts the launcher activity with FLAG_ACTIVITY_NEW_TASK.
                send("daily", false, null).contentIntent.send();
            } catch (Exception e) {
                // send throws a checked exception that a Runnable cannot pass on, so it is
                // rethrown as AssertionError to fail the test.
                throw new AssertionError(e);
            }
            // Idling delivers the work queued by send while SDK_INT is still lowered.
            shadowOf(Looper.getMainLooper()).idle();
        });
        // Event 0 is the push event, so the click is event 1.
        assertTrue(events().get(1).startsWith("notification_click"));
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(GameExample.GameActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
