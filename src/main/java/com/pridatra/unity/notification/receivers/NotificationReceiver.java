/*
 * Receives the click broadcast, logs a notification_click event with the alarm id, message id and
 * source read from the intent's extras, then starts the app's launch activity unless the intent
 * marks the tap as coming from the notification.
 */
package com.pridatra.unity.notification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridatra.unity.notification.FirebaseEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles a tap on a notification: logs the click and, when the tap came straight from the
 * notification (below Android 12), opens the app.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored: nothing is logged and nothing starts.
        if (!"com.pridatra.unity.notification.ACTION_CLICK_NOTIFICATION".equals(intent.getAction())) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("alarm_id", intent.getStringExtra("EXTRA_ALARM_ID"));
        map.put("msg_id", intent.getStringExtra("EXTRA_MESSAGE_ID"));
        // A missing source extra is logged as 0.
        map.put("from", intent.getIntExtra("EXTRA_ALARM_FROM", 0));
        FirebaseEvent.getInstance(context).logEvent("notification_click", map);
        if (!intent.getBooleanExtra("EXTRA_ALARM_FROM_NOTIFICATION", false)) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // A receiver's context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }
}
