package com.pridatra.unity.notification.model;

/**
 * One message of an alarm, as notification_config.json holds it.
 */
public class MsgInfo {
    public String id;
    public String title;
    public String content;
}
