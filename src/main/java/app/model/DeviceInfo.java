package app.model;

import java.io.Serializable;

/**
 * A notification button as parsed by PushHelper.parseConfig: its id, title, icon name and action.
 */
public class DeviceInfo implements Serializable {
    public String subaction3;
    public String title;
    public String icon;
    public int id;
    public String subaction1;
    public String action;
    public String subaction2;
}
