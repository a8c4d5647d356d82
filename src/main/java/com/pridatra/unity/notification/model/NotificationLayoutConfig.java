package com.pridatra.unity.notification.model;

/**
 * Resource names of a custom notification layout and its icons, as notification_config.json
 * holds them under "layouts".
 */
public class NotificationLayoutConfig {
    public String layout;
    public String title;
    public String content;
    public String smallIcon;
    public String largeIcon;
    public String largeIconS;
}
