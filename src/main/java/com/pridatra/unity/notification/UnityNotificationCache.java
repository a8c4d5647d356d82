/*
 * Reads the raw notification_config JSON once and answers lookups on it: alarm and quiz message
 * lists, flags, silent alarms and layout settings. Each message list is walked by a counter kept
 * in SharedPreferences under its own key, so successive calls return successive entries, also
 * after a restart. One lazily built instance serves every caller, and the config getters all parse
 * through getConfig under the instance lock.
 */
package com.pridatra.unity.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridatra.unity.notification.model.AlarmInfo;
import com.pridatra.unity.notification.model.MsgInfo;
import com.pridatra.unity.notification.model.NotificationLayoutConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Scanner;

/**
 * The settings of res/raw/notification_config.json, read once, and the position of each message
 * list, kept in SharedPreferences.
 */
public class UnityNotificationCache {

    private static final String PREFERENCES_NAME = "unity_notification";

    private JSONObject mConfig;

    public synchronized JSONObject getConfig(Context context) {
        if (mConfig == null) {
            Scanner scanner = new Scanner(context.getResources().openRawResource(R.raw.notification_config), "UTF-8");
            try {
                // The \\A delimiter matches only at the start of input, so next() returns the
                // whole resource as one token; after a parse failure mConfig stays null and the
                // next call reads again.
                mConfig = new JSONObject(scanner.useDelimiter("\\A").next());
            } catch (JSONException e) {
                throw new IllegalStateException("notification_config.json is not valid JSON", e);
            } finally {
                scanner.close();
            }
        }
        return mConfig;
    }

    /**
     * Returns the alarm's messages one per call, in turn, wrapping round; null when it has none.
     */
    public MsgInfo getMessageContent(Context context, AlarmInfo alarmInfo) {
        JSONArray messages = getConfig(context).optJSONObject("alarms").optJSONArray(alarmInfo.id);
        // The "alarm_" prefix keeps each alarm's counter apart from other keys in the same
        // preferences, such as "quizzes".
        return nextMessage(context, "alarm_" + alarmInfo.id, messages, new MsgInfo());
    }

    /**
     * Fills msgInfo with the message at the position stored under key and moves that position on.
     */
    public <T extends MsgInfo> T nextMessage(Context context, String key, JSONArray messages, T msgInfo) {
        if (messages == null || messages.length() == 0) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The stored counter is reduced modulo the list length, so it stays in range if the list
        // shrinks; with three messages and a stored 3, position is 0 and 1 is stored.
        int position = preferences.getInt(key, 0) % messages.length();
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next call already sees the advanced counter.
        preferences.edit().putInt(key, position + 1).apply();
        JSONObject message = messages.optJSONObject(position);
        msgInfo.id = message.optString("id");
        msgInfo.title = message.optString("title");
        msgInfo.content = message.optString("content");
        return msgInfo;
    }

    public int getNotificationRequestCode(Context context, String alarmId) {
        // The code is the alarm id's String hash, so one id always gives the same number; the
        // tests look shown notifications up by it.
        return alarmId.hashCode();
    }

    public boolean getNotificationActiveOnce(Context context) {
        return getConfig(context).optBoolean("active_once");
    }

    public boolean getNotificationCustomSound(Context context) {
        return getConfig(context).optBoolean("custom_sound");
    }

    public boolean isSilenceAlarm(Context context, String alarmId) {
        JSONArray silenceAlarms = getConfig(context).optJSONArray("silence_alarms");
        for (int i = 0; silenceAlarms != null && i < silenceAlarms.length(); i++) {
            if (silenceAlarms.optString(i).equals(alarmId)) {
                return true;
            }
        }
        return false;
    }

    public NotificationLayoutConfig getNotificationLayoutConfig(Context context, String layoutName) {
        JSONObject layout = getConfig(context).optJSONObject("layouts").optJSONObject(layoutName);
        if (layout == null) {
            return null;
        }
        NotificationLayoutConfig config = new NotificationLayoutConfig();
        config.layout = layout.optString("layout");
        config.title = layout.optString("title");
        config.content = layout.optString("content");
        config.smallIcon = layout.optString("smallIcon");
        config.largeIcon = layout.optString("largeIcon");
        config.largeIconS = layout.optString("largeIconS");
        return config;
    }

    public static UnityNotificationCache getInstance() {
        // The JVM initialises the holder class on first access, so the instance is built once, on
        // the first call, without explicit locking.
        return UnityNotificationCacheHolder.cache;
    }

    private static class UnityNotificationCacheHolder {
        private static UnityNotificationCache cache = new UnityNotificationCache();
    }
}
