/*
 * Plain data with public fields and no logic; implementing Serializable is what lets the whole
 * object go through an Intent extra, so every field type must stay serializable.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A pushed notification as parsed by PushHelper.parseConfig; travels to NotificationService as the
 * intent extra "config".
 */
public class NotificationConfig implements Serializable {
    public String title;
    public String body;
    public String importance;
    public String replaceKey;
    /**
     * This is 0 when the JSON has no alive_time; in HostJobsTest, a value of 30 makes
     * showNotification schedule an alarm that cancels the notification.
     */
    public int aliveTime;
    public boolean vibrate;
    public String vibratePattern;
    public boolean screenOn;
    public String led;
    public String icon;
    public String sound;
    public String smallIcon;
    public String bigTitle;
    public String bigText;
    public String summaryText;
    public String statusText;
    public String background;
    public String action;
    public String subaction1;
    public String subaction2;
    public String subaction3;
    /**
     * parseConfig drops a button whose title is empty, as RulesTest shows.
     */
    public ArrayList<DeviceInfo> buttons;
    public String serverId;
    public String data;
}
