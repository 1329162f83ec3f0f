/*
 * Registers the device with the push backend. The constructor reads the stored token from
 * PushPrefs. doWork broadcasts that token to the app's own package and then, for a non-empty
 * token, gathers brand, model, SDK level, app version, SIM operator and network type into a
 * PushMessage and sends it through PushHelper.sendDeviceInfo. Each optional lookup has its own try
 * block, so a failing lookup leaves its field empty or partly filled instead of stopping the
 * registration.
 */
package app.push2;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.device.DeviceHelper;
import app.model.PushMessage;
import app.push.PushHelper;
import app.store.PushPrefs;
import app.task.Task;
import app.task.TaskPriority;

public class RegisterTask extends Task {
    public Context context;
    public String token;

    public RegisterTask(Context context) {
        super(0, TaskPriority.DEFAULT);
        this.context = context;
        // The token is read once here, so a token stored after construction is not seen by doWork.
        // A missing key yields the empty string.
        token = PushPrefs.getInstance(context).getString("token", "");
    }

    @Override
    public Object doWork() {
        try {
            // The broadcast goes out before the token checks, so receivers inside the app get it
            // even when the token is empty.
            context.sendBroadcast(new Intent("com.mirelix.Registred")
                    .setPackage(context.getPackageName())
                    .putExtra("token", token));
            // With a null or empty token the task ends here and nothing is sent.
            if (token == null)
                return null;
            if (token.isEmpty())
                return null;
            PushMessage message = new PushMessage();
            String versionCode = "";
            String versionName = "";
            message.brand = Build.BRAND;
            message.model = Build.MODEL;
            message.packageName = context.getPackageName();
            message.deviceInfo = DeviceHelper.getDeviceInfo(context);
            message.sdkVersion = String.valueOf(Build.VERSION.SDK_INT);

            // versionCode is the package's integer code as text. It stays empty if the package
            // lookup throws.
            try {
                versionCode = String.valueOf(context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (Exception e) {
            }
            message.versionCode = versionCode;

            try {
                versionName = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
            }
            message.versionName = versionName;
            message.token = token;
            // The token names the registration's retry counter and alarm.
            message.messageId = token;

            String simOperator = "";
            try {
                TelephonyManager telephonyManager = (TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On API 23 and newer, a phone with more than one SIM slot gets a "dual,"
                        // prefix, so a dual-SIM phone whose operator is named X yields "dual,X".
                        if (telephonyManager.getPhoneCount() > 1) {
                            simOperator += "dual,";
                        }
                    }
                    simOperator += telephonyManager.getSimOperatorName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            message.simOperator = simOperator;

            String networkType = "";

            boolean isWifi = false;
            boolean isMobile = false;
            try {
                NetworkInfo activeNetwork = ((ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                isWifi = activeNetwork != null && activeNetwork.isConnected() &&
                        activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
                // Mobile is only checked when Wi-Fi is not the connected network, so at most one
                // of the two flags ends up true.
                if (!isWifi) {
                    activeNetwork = ((ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        int activeNetworkType = activeNetwork.getType();
                        //noinspection deprecation
                        isMobile = (activeNetworkType == ConnectivityManager.TYPE_MOBILE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With neither Wi-Fi nor mobile connected, for example when offline or on ethernet,
            // networkType stays empty.
            if (isMobile) {
                networkType = "data";
            }
            if (isWifi) {
                networkType = "wifi";
            }
            message.networkType = networkType;

            // The device id is computed last. Any exception from it or from the send is caught by
            // the outer block, and the task returns null.
            message.deviceId = PushHelper.computeDeviceId(context);
            PushHelper.sendDeviceInfo(context, message);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
