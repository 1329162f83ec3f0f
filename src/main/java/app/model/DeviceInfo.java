package app.model;

import java.io.Serializable;

/**
 * Serializable holder of device fields; model is an int here.
 */
public class DeviceInfo implements Serializable {
    public String token;
    public String brand;
    public String sdkVersion;
    public int model;
    public String networkType;
    public String simOperator;
    public String messageId;
}
