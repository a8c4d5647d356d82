package com.pridatra.unity.notification.model;

/**
 * One alarm as the game hands it to UnityNotificationManager.sendNotification.
 */
public class AlarmInfo {
    public String id;
    public boolean quiz;
    public String pushEvent;
    public String layoutName;
}
