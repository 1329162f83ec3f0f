/*
 * Mutable field holder with no behavior; PushHelper's report methods read it, and a click report
 * needs only messageId set, as PushFlowTest shows.
 */
package app.model;

/**
 * One report to the push backend: the device for a registration, the message for a delivery,
 * click or dismissal.
 */
public class PushMessage {
    public String brand;
    public String model;
    public String packageName;
    public String deviceInfo;
    public String sdkVersion;
    public String versionCode;
    public String versionName;
    public String token;
    public String simOperator;
    public String networkType;
    public String deviceId;
    public String messageId;
}
