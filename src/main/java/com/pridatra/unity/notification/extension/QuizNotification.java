/*
 * Draws quizzes from the shared config through the same rotating counter logic as alarm messages,
 * under the single counter key "quizzes", and builds their notifications with the manager's
 * ordinary builder. One lazily created instance serves all callers.
 */
package com.pridatra.unity.notification.extension;

import android.app.Notification;
import android.content.Context;

import com.pridatra.unity.notification.UnityNotificationCache;
import com.pridatra.unity.notification.UnityNotificationManager;
import com.pridatra.unity.notification.model.AlarmInfo;

/**
 * Quizzes of notification_config.json, shown as alarm notifications are.
 */
public class QuizNotification {

    /**
     * Returns the quizzes one per call, in turn, wrapping round; null when there are none.
     */
    public QuizMsg getQuizMessage(Context context) {
        UnityNotificationCache cache = UnityNotificationCache.getInstance();
        // Every call shares one counter, whichever alarm asks, and a missing or empty "quizzes"
        // array gives null.
        return cache.nextMessage(context, "quizzes", cache.getConfig(context).optJSONArray("quizzes"), new QuizMsg());
    }

    public Notification buildQuizNotification(Context context, AlarmInfo alarmInfo, QuizMsg quizMsg, int requestCode, int from) {
        return UnityNotificationManager.getInstance().buildNotification(context, alarmInfo, quizMsg, requestCode, from);
    }

    public static QuizNotification getInstance() {
        return QuizNotificationHolder.notification;
    }

    private static class QuizNotificationHolder {
        private static QuizNotification notification = new QuizNotification();
    }
}
