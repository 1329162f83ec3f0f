/*
 * Turns push payloads into system notifications and reports what happens to them back to a server.
 * A JSON payload is parsed into a NotificationConfig and sent to NotificationService after a
 * two-second delay. showNotification then builds and posts the notification with its channel,
 * style, tap, swipe and button intents, vibration, sound and expiry alarm. Delivery, click,
 * dismiss and device-info reports go out as JSON POSTs through postJson, signed with the hash from
 * computeDeviceId. When a post fails, a row is recorded in PushDatabase and a retry broadcast is
 * scheduled 30 minutes ahead. The class keeps no fields, so its only shared state is PushPrefs and
 * PushDatabase.
 */
package app.push;

import app.model.DeviceInfo;
import app.model.NotificationConfig;
import app.model.PushMessage;
import app.device.DeviceHelper;
import app.push2.RegisterTask;
import app.store.PushDatabase;
import app.store.PushPrefs;
import app.task.TaskExecutor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.mirelix.fcmpush.R;
import com.mirelix.fcmpush.component.NotificationActivity;
import com.mirelix.fcmpush.component.NotificationDismissReceiver;
import com.mirelix.fcmpush.component.NotificationService;
import com.mirelix.fcmpush.task.scheduler.AlarmReceiver;
import com.mirelix.fcmpush.task.scheduler.ScheduleReceiver;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides Utility functions
 */
public class PushHelper {

    /**
     * Limits registration to once an hour. The last run is kept in milliseconds under
     * "registration", and that key reads as 0 when it was never set. The difference from the
     * current time then exceeds 3,600,000, so the first call always registers. The new timestamp
     * is written as soon as execute returns, whatever the task later does, so the next attempt
     * waits an hour either way.
     */
    public static void refreshRegistration(Context context) {
        PushPrefs prefs = PushPrefs.getInstance(context);
        long r_time;
        // Locks the shared PushPrefs singleton around the read. The write below takes the same
        // lock.
        synchronized (prefs) {
            r_time = prefs.prefs.getLong("registration", 0L);
        }

        // 60 * 60 * 1000 = 3,600,000 ms. A call exactly one hour after the stored time still
        // registers, because the test is >=.
        if ((System.currentTimeMillis() - r_time) >= (60 * 60 * 1000)) {
            try {
                RegisterTask task = new RegisterTask(context);
                TaskExecutor.getInstance().execute(task);

                long now = System.currentTimeMillis();
                synchronized (prefs) {
                    prefs.prefs.edit().putLong("registration", now).apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("HandleNewToken", "Registration Already Don!!!");
        }
    }

    /**
     * Maps PushMessage fields onto the server's key names and posts them to "api/device" under the
     * stored server_url. A JSONException while filling the object is only logged, so a partly
     * filled object can still be posted.
     */
    public static void sendDeviceInfo(Context context, PushMessage message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("DeviceName", message.model);
            jsonObject.put("AndroidVersion", message.sdkVersion);
            jsonObject.put("Brand", message.brand);
            jsonObject.put("Token", message.token);
            jsonObject.put("Display", message.deviceInfo);
            jsonObject.put("Connection", message.networkType);
            jsonObject.put("Operator", message.simOperator);
            jsonObject.put("RegisterId", message.deviceId);
            jsonObject.put("PackageName", message.packageName);
            jsonObject.put("VersionCode", message.versionCode);
            jsonObject.put("VersionName", message.versionName);
        } catch (JSONException e) {
            Log.e("AcmeFCMPush", " MessageToJson ERROR: ", e);
        }
        try {
            String serverUrl = PushPrefs.getInstance(context).getString("server_url", "https://notify.example/");
            // server_url must end with a slash, since the path is appended with no separator.
            String apiUrl = serverUrl + "api/device";
            // A failed post records the message in PushDatabase and arms a retry. The count for
            // this message and the "type_register" type is read before it is incremented. A stored
            // count of 9 therefore still schedules one more retry, and 10 or more stops retrying.
            if (!postJson(context, apiUrl, jsonObject)) {
                PushDatabase database=new PushDatabase(context);
                database.addAlarm(message.messageId);
                if(database.getAlarmCount(message.messageId ,"type_register")<=9) {
                    PushHelper.scheduleAction(context, "com.mirelix.fcmpush.Action_SEND_Register", message);
                    database.incrementAlarmCount(message.messageId ,"type_register");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a swipe-away to "api/messagedismiss" with the three-field body from
     * buildMessageJson. Failures are retried under the "type_dismiss" count, which is kept apart
     * from the other report types for the same message.
     */
    public static void reportDismiss(Context context, PushMessage message) {
        try {
            JSONObject jsonObj = buildMessageJson(message);
            String serverUrl = PushPrefs.getInstance(context).getString("server_url", "https://notify.example/");
            String apiUrl = serverUrl + "api/messagedismiss";

            if (!postJson(context, apiUrl, jsonObj)) {
                PushDatabase database=new PushDatabase(context);
                database.addAlarm(message.messageId);
                // The retry action string must match what ScheduleReceiver handles for dismiss
                // reports. Only the message id travels with that broadcast.
                if(database.getAlarmCount(message.messageId ,"type_dismiss")<=9) {
                    PushHelper.scheduleAction(context, "com.mirelix.fcmpush.Action_SEND_Dismiss", message);
                    database.incrementAlarmCount(message.messageId ,"type_dismiss");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a tap to "api/messageclick". It has the same shape as the dismiss report, but uses
     * the click action and the "type_click" retry count.
     */
    public static void reportClick(Context context, PushMessage message) {
        try {
            JSONObject jsonObj = buildMessageJson(message);
            String serverUrl = PushPrefs.getInstance(context).getString("server_url", "https://notify.example/");
            String apiUrl = serverUrl + "api/messageclick";
            if (!postJson(context, apiUrl, jsonObj)) {
                PushDatabase database=new PushDatabase(context);
                database.addAlarm(message.messageId);
                if(database.getAlarmCount(message.messageId ,"type_click")<=9) {
                    PushHelper.scheduleAction(context, "com.mirelix.fcmpush.Action_SEND_Clicked", message);
                    database.incrementAlarmCount(message.messageId ,"type_click");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports arrival to "api/messagedelivery". Failures are retried through the deliver action
     * under the "type_deliver" count, with the same limit of a stored count of at most 9.
     */
    public static void reportDelivery(Context context, PushMessage message) {
        try {
            JSONObject jsonObj = buildMessageJson(message);
            String serverUrl = PushPrefs.getInstance(context).getString("server_url", "https://notify.example/");
            String apiUrl = serverUrl + "api/messagedelivery";

            if (!postJson(context, apiUrl, jsonObj)) {
                PushDatabase database=new PushDatabase(context);
                database.addAlarm(message.messageId);
                if(database.getAlarmCount(message.messageId ,"type_deliver")<=9) {
                    PushHelper.scheduleAction(context, "com.mirelix.fcmpush.Action_SEND_Deliver", message);
                    database.incrementAlarmCount(message.messageId ,"type_deliver");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the server answers with a non-empty body. readStream adds "\n" after
     * every line, so even a single blank line counts as success. Any exception returns false, and
     * that is what triggers the callers' retry scheduling. For error statuses,
     * HttpURLConnection.getInputStream throws an IOException, so those also return false.
     */
    public static boolean postJson(Context context, String url, JSONObject jsonObj) {
        try {
            URL obj = new URL(url);
            Log.e("getResponse", jsonObj.toString());
            // The Auth header is a fixed prefix followed by this hash. If the hash could not be
            // computed, string concatenation appends the text "null".
            String deviceId = PushHelper.computeDeviceId(context);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Auth", "acme-" + deviceId);
            con.setDoOutput(true);
            con.setDoInput(true);
            // The body is written before getInputStream is called, and that call is what sends the
            // request and waits for the response.
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(jsonObj.toString().getBytes("UTF-8"));
            InputStream inputStream = con.getInputStream();
            String response =PushHelper. readStream(inputStream);
            Log.e("AcmeFCMPush", "Api Success: " + response);
            wr.flush();
            wr.close();
            con.disconnect();
            return !response.isEmpty();
        } catch (Exception e) {
            Log.e("AcmeFCMPush", "Api Error: ", e);
        }
        return false;
    }

    public static Bitmap downloadImage(String url) {

        Bitmap bitmap = null;
        try {
            if (url.startsWith("https")) {
                bitmap = downloadHttpsImage(new URL(url));
            } else if (url.startsWith("http")) {
                bitmap = downloadHttpImage(new URL(url));
            } else {
                bitmap = downloadHttpImage(new URL("http://" + url));
            }
        } catch (Exception e) {
            Log.e("AcmeFCMPush", " DOWNLOAD IMAGE ERROR: ", e);
        }
        return bitmap;
    }

    /**
     * Fetches a bitmap over plain HTTP and accepts any status from 200 to 399. Other statuses,
     * failures and undecodable bodies all give null. Callers treat null as "no image" rather than
     * as an error.
     */
    public static Bitmap downloadHttpImage(URL url) {
        try {
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(false);
            con.setInstanceFollowRedirects(true);
            con.setChunkedStreamingMode(0);
            con.setAllowUserInteraction(true);
            con.connect();
            int responseCode = con.getResponseCode();

            // For example, a 404 returns null here without the body being read.
            if (responseCode >= 200 && responseCode < 400) {
                Log.e("AcmeFCMPush", " DOWNLOAD HTTP IMAGE OK");
                InputStream is = con.getInputStream();
                Bitmap bitmapImg = BitmapFactory.decodeStream(is);
                is.close();
                return bitmapImg;
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e("AcmeFCMPush", " DOWNLOAD HTTP IMAGE ERROR: ", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches over HTTPS without checking the status code. For error statuses, getInputStream
     * throws an exception that is caught here, so the result is null as well.
     */
    public static Bitmap downloadHttpsImage(URL url) {
        try {
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(false);
            con.setInstanceFollowRedirects(true);
            con.setChunkedStreamingMode(0);
            con.setAllowUserInteraction(true);
            con.setUseCaches(false);
            // Connect and read timeouts are 60,000 ms each, so one image can block the calling
            // thread for up to two minutes.
            con.setConnectTimeout(1000 * 60);
            con.setReadTimeout(1000 * 60);
            // A browser-style User-Agent header is sent with the image request.
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36");
            InputStream inputStream = con.getInputStream();
            Bitmap bitmapFile = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmapFile;
        } catch (Exception e) {
            Log.e("AcmeFCMPush", " DOWNLOAD HTTPS IMAGE ERROR: ", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Arms the broadcast that AlarmReceiver gets with the notification slot id in its "id" extra.
     * On Android O and later, setTimeoutAfter below uses the same aliveTime plus 60 seconds, so
     * the timeout and the alarm fall due together.
     */
    public static void scheduleAlarm(Context context, int noteId, int aliveTime) {

        try {
            AlarmManager alarmManagerLife;
            alarmManagerLife = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent dismissNoteIntent = new Intent(context, AlarmReceiver.class);
            dismissNoteIntent.putExtra("id", noteId);
            // The request code is the notification id, so a new notification in the same slot
            // cancels the slot's earlier dismiss alarm. The trigger is aliveTime seconds plus one
            // minute; for example, alive_time 120 fires 3 minutes from now.
            PendingIntent operationNote = PendingIntent.getBroadcast(context, noteId, dismissNoteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            Calendar cl = Calendar.getInstance();
            cl.add(Calendar.SECOND, aliveTime);
            cl.add(Calendar.MINUTE, 1);
            long triggerTime = cl.getTimeInMillis();
            // getSystemService can return null, in which case nothing is scheduled and no error is
            // raised.
            if (alarmManagerLife != null) {
                int currentapiVersion = Build.VERSION.SDK_INT;
                // On M and later, setExactAndAllowWhileIdle fires at the exact time even in Doze.
                // KitKat through Lollipop use setExact, because plain set became inexact from
                // KitKat on.
                if (currentapiVersion >= Build.VERSION_CODES.M) {
                    alarmManagerLife.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, operationNote);
                } else if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
                    alarmManagerLife.setExact(AlarmManager.RTC_WAKEUP, triggerTime, operationNote);
                } else {
                    alarmManagerLife.set(AlarmManager.RTC_WAKEUP, triggerTime, operationNote);
                }
            }
        } catch (Exception e) {
            Log.e("err", "err", e);
        }
    }

    /**
     * Schedules one retry broadcast to ScheduleReceiver 30 minutes from now. The action string
     * names the report to resend, and the message id is the only extra.
     */
    public static void scheduleAction(Context context,String action, PushMessage message) {
        try {
            AlarmManager alarmManagerLife;
            alarmManagerLife = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent actionIntent = new Intent(context, ScheduleReceiver.class);
            actionIntent.setAction(action);
            actionIntent.putExtra("message_id", message.messageId);
            // The low 32 bits of the current millisecond time serve as the request code, so
            // separate retries get separate PendingIntents. Two calls in the same millisecond
            // share one, and FLAG_CANCEL_CURRENT replaces the earlier with the later.
            int unique_int = (int) System.currentTimeMillis();
            PendingIntent operationNote = PendingIntent.getBroadcast(context, unique_int, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            Calendar cl = Calendar.getInstance();
            cl.add(Calendar.MINUTE, 30);
            long triggerTime = cl.getTimeInMillis();
            if (alarmManagerLife != null) {
                // setAlarmClock fires at the exact time and is allowed while the device idles.
                // Before Lollipop, set with RTC_WAKEUP is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(triggerTime, operationNote);
                    alarmManagerLife.setAlarmClock(info, operationNote);
                } else {
                    alarmManagerLife.set(AlarmManager.RTC_WAKEUP, triggerTime, operationNote);
                }
            }
        } catch (Exception e) {
            Log.e("err", "err", e);
        }
    }

    /**
     * Parses the payload text into a NotificationConfig, tags it with the server id and starts
     * NotificationService after 2,000 ms on the main looper. Text that is not JSON throws, is
     * logged, and no service start is posted.
     */
    public static void handleNotification(final Context context, final String serverid, final String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            final NotificationConfig config = parseConfig(jsonObject);
            config.serverId = serverid;
            final Intent i = new Intent(context, NotificationService.class);
            i.putExtra("config", config);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> context.startService(i), 2000);
        } catch (Exception e) {
            Log.e("AcmeFCMPush", " HANDLE NOTIFICATION ERROR", e);
        }
    }

    /**
     * Works like handleNotification, but also attaches the raw dataJson as config.data.
     * showNotification forwards that as the "data" extra on the tap intent.
     */
    public static void handleNotificationJson(final Context context, final String serverId, final String dataText, final String dataJson) {
        try {
            JSONObject jsonObject = new JSONObject(dataText);
            final NotificationConfig config = parseConfig(jsonObject);
            config.data = dataJson;
            config.serverId = serverId;
            final Intent i = new Intent(context, NotificationService.class);
            i.putExtra("config", config);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> context.startService(i), 2000);
        } catch (Exception e) {
            Log.e("AcmeFCMPush", " HANDLE NOTE_JSON ERROR", e);
        }
    }

    /**
     * Returns null for blank input and for a package with no launchable activity.
     * FLAG_ACTIVITY_NEW_TASK is added because a non-activity Context needs it to start an
     * activity.
     */
    public static Intent launchIntent(Context context, String launchPackage) {
        if (PushHelper.isNullOrEmpty(launchPackage)) {
            return null;
        } else {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(launchPackage);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        }
    }

    /**
     * The literal text "null" in any case counts as empty, just like a null or zero-length string.
     * hasText is the exact negation of this method.
     */
    public static boolean isNullOrEmpty(String string) {
        return string == null || string.equalsIgnoreCase("null") || string.isEmpty();
    }

    /**
     * Builds a NotificationConfig using the opt getters, which never throw for missing keys.
     * Absent strings become "", alive_time becomes 0 and the flags become false. So importance,
     * replaceKey and vibratePattern are always non-null here, which the string switches in
     * showNotification rely on.
     */
    public static NotificationConfig parseConfig(JSONObject jsonObject) {
        NotificationConfig config = new NotificationConfig();
        config.title = jsonObject.optString("title");
        config.vibratePattern = jsonObject.optString("vibrate_pattern");
        config.body = jsonObject.optString("body");
        config.importance = jsonObject.optString("importance");
        config.replaceKey = jsonObject.optString("replace_key");
        config.aliveTime = jsonObject.optInt("alive_time");
        config.vibrate = jsonObject.optBoolean("vibrate");
        config.screenOn = jsonObject.optBoolean("screenOn");
        config.led = jsonObject.optString("led");
        config.icon = jsonObject.optString("icon");
        config.sound = jsonObject.optString("sound");

        // Fields from the action object are read only when "action" is a JSON object. Otherwise
        // the action fields keep whatever NotificationConfig starts with.
        JSONObject actionparentobj = jsonObject.optJSONObject("action");
        if (actionparentobj != null) {
            config.action = actionparentobj.optString("name");
            // With name "json", subaction1 keeps the nested object as JSON text, for example
            // {"k":1} becomes the string "{"k":1}". If subaction1 is not an object, the field is
            // left unset.
            if (config.action.equalsIgnoreCase("json")) {
                try {
                    JSONObject jsonJObject = actionparentobj.optJSONObject("subaction1");
                    if (jsonJObject != null) {
                        config.subaction1 = jsonJObject.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                config.subaction1 = actionparentobj.optString("subaction1");
            }
            config.subaction2 = actionparentobj.optString("subaction2");
            config.subaction3 = actionparentobj.optString("subaction3");
        }

        config.smallIcon = jsonObject.optString("smallicon");
        config.bigTitle = jsonObject.optString("bigtitle");
        config.bigText = jsonObject.optString("bigtext");
        config.summaryText = jsonObject.optString("summarytext");
        config.statusText = jsonObject.optString("statustext");
        config.background = jsonObject.optString("background");

        // config.buttons always ends up as a list, which is empty when "buttons" is missing or not
        // an array.
        JSONArray buttonlistObj = jsonObject.optJSONArray("buttons");
        config.buttons = new ArrayList<>();
        if (buttonlistObj != null) {
            for (int i = 0; i < buttonlistObj.length(); i++) {
                JSONObject obj = buttonlistObj.optJSONObject(i);
                DeviceInfo info = new DeviceInfo();
                // Buttons without a title are dropped entirely, so the button list can be shorter
                // than the JSON array.
                if (!obj.optString("title").isEmpty()) {
                    info.id = obj.optInt("id");
                    info.title = obj.optString("title");
                    info.icon = obj.optString("icon");
                    JSONObject actionParent = obj.optJSONObject("action");
                    if (actionParent != null) {
                        info.action = actionParent.optString("name");
                        // Button actions follow the same "json" rule as the top-level action. A
                        // nested object is stored as JSON text, and anything else is read as a
                        // plain string.
                        if (info.action.equalsIgnoreCase("json")) {
                            try {
                                JSONObject jsonJObject = actionParent.optJSONObject("subaction1");
                                if (jsonJObject != null) {
                                    info.subaction1 = jsonJObject.toString();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            info.subaction1 = actionParent.optString("subaction1");
                        }
                        info.subaction2 = actionParent.optString("subaction2");
                        info.subaction3 = actionParent.optString("subaction3");
                    }
                    config.buttons.add(info);
                }
            }
        }
        return config;
    }

    /**
     * The exact negation of isNullOrEmpty. A null, empty or literal "null" string returns false.
     */
    public static boolean hasText(String txt) {
        return (null != txt && !txt.equalsIgnoreCase("null") && !txt.isEmpty());
    }

    /**
     * Builds and posts the notification. It gives up without posting, scheduling or storing
     * anything when the title or body is blank. Once posted, it arms the expiry alarm, plays any
     * vibration and sound itself, records the server id in "_note_tbl" and may wake the screen.
     */
    public static void showNotification(Context context, final NotificationConfig config, Bitmap iconBitmap, Bitmap imageBitmap) {
        // The channel depends only on the exact strings "high" and "low". Anything else, including
        // "", uses the medium channel. A switch on a null String would throw, but parseConfig
        // always supplies at least "".
        String CHANNEL_ID = "push_channel_medium";
        switch (config.importance) {
            case "high":
                CHANNEL_ID = "push_channel_high";
                break;
            case "low":
                CHANNEL_ID = "push_channel_low";
                break;
        }
        // Picks one of five fixed slot ids. Posting with the same id replaces the notification
        // already shown in that slot. For example, "replace_key_2" maps to 1193043, while an
        // unknown key or "" keeps the default 1193041.
        int noteId = 1193041;
        if (config.replaceKey != null) {
            switch (config.replaceKey) {
                case "replace_key_1":
                    noteId = 1193042;
                    break;
                case "replace_key_2":
                    noteId = 1193043;
                    break;
                case "replace_key_3":
                    noteId = 1193044;
                    break;
                case "replace_key_4":
                    noteId = 1193045;
                    break;
            }
        }
        PendingIntent noteActionPendingIntent;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setOngoing(false).setAutoCancel(true).setWhen(0);
        Uri sound;

        // The sound is looked up by name in res/raw and turned into an android.resource URI. The
        // bundled s1 sound is the fallback, so sound is never null below.
        if (hasText(config.sound)) {
            int soundId = context.getResources().getIdentifier(config.sound, "raw", context.getPackageName());
            sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
        } else {
            sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.s1);
        }

        // A blank title ends the method before any alarm, database row or notification is created.
        if (hasText(config.title)) {
            builder.setContentTitle(config.title);
        } else {
            return;
        }


        if (hasText(config.statusText)) {
            builder.setTicker(config.statusText);
        }
        // When a summary is set, the body is also set as content text here, before the body check
        // below.
        if (hasText(config.summaryText)) {
            builder.setSubText(config.summaryText).setContentText(config.body).setWhen(0);
        }

        // A blank body also ends the method, even if a title and summary were set.
        if (hasText(config.body)) {
            builder.setContentText(config.body);
        } else {
            return;
        }

        // getIdentifier returns 0 for an unknown name, so both a blank name and an unknown one
        // fall back to the app's default icon.
        int iconId = 0;
        if (hasText(config.smallIcon)) {
            iconId = context.getResources().getIdentifier(config.smallIcon, "drawable", context.getPackageName());
        }
        if (iconId == 0) {
            iconId = R.drawable.icon;
        }


        builder.setSmallIcon(iconId);

        if (hasText(config.led)) {
            // Integer.decode accepts decimal, "0x" and "#" forms, for example "#00FF00" becomes
            // 65280. The light blinks 100 ms on and 100 ms off. Text that cannot be decoded throws
            // a NumberFormatException, which is not caught in this method.
            builder.setLights(Integer.decode(config.led), 100, 100);
        }


        // The big-text style shows bigText both as the expanded text and as the summary line.
        if (hasText(config.bigText)) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(config.bigText);
            bigTextStyle.setBigContentTitle(config.bigTitle);
            bigTextStyle.setSummaryText(config.bigText);
            builder.setStyle(bigTextStyle);
        }

        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap);
        }

        // setStyle keeps only the last style, so when both bigtext and an image are present, the
        // picture style replaces the text style.
        if (imageBitmap != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                    .setSummaryText(config.bigText)
                    .bigPicture(imageBitmap).setBigContentTitle(config.bigTitle);
            if (iconBitmap != null) {
                bigPictureStyle.bigLargeIcon(iconBitmap);
            }
            builder.setStyle(bigPictureStyle);
        }

        try {
            final Intent notificationIntent = new Intent(context, NotificationActivity.class);
            notificationIntent.putExtra("action", config.action);
            notificationIntent.putExtra("subaction1", config.subaction1);
            notificationIntent.putExtra("subaction2", config.subaction2);
            notificationIntent.putExtra("subaction3", config.subaction3);
            notificationIntent.putExtra("title", config.title);
            notificationIntent.putExtra("body", config.body);
            notificationIntent.putExtra("server_id", config.serverId);
            notificationIntent.putExtra("data", config.data);

            // serverId must parse as a long, and its low 32 bits become the request code. A bad
            // value is caught here and below, and the notification just has no tap or swipe action.
            noteActionPendingIntent = PendingIntent.getActivity(context, (int) Long.parseLong(config.serverId),
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(noteActionPendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Swiping the notification away sends a broadcast to NotificationDismissReceiver with the
        // server id. It uses the same request code as the tap intent, but as a broadcast rather
        // than an activity it is a separate PendingIntent.
        try {
            final Intent swipeIntent = new Intent(context, NotificationDismissReceiver.class);
            swipeIntent.putExtra("note_id", config.serverId);
            final PendingIntent deletePendingIntent =
                    PendingIntent.getBroadcast(context, (int) Long.parseLong(config.serverId), swipeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(deletePendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each button opens NotificationActivity with its own action extras and the slot id. The
        // button id is the request code, so buttons with equal ids share one PendingIntent, and
        // FLAG_UPDATE_CURRENT gives it the latest extras.
        if (config.buttons != null) {
            for (DeviceInfo buttonInfo : config.buttons) {
                // Buttons whose action was never set get no action entry.
                if (buttonInfo.action != null) {
                    final Intent buttonIntent;
                    try {
                        buttonIntent = new Intent(context, NotificationActivity.class);
                        buttonIntent.putExtra("action", buttonInfo.action);
                        buttonIntent.putExtra("subaction1", buttonInfo.subaction1);
                        buttonIntent.putExtra("subaction2", buttonInfo.subaction2);
                        buttonIntent.putExtra("subaction3", buttonInfo.subaction3);
                        buttonIntent.putExtra("title", config.title);
                        buttonIntent.putExtra("note_id", noteId);
                        buttonIntent.putExtra("body", config.body);
                        buttonIntent.putExtra("server_id", config.serverId);
                        PendingIntent buttonPendingIntent = PendingIntent.getActivity(context, buttonInfo.id, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        int buttonIconId = 0;
                        try {
                            // A blank or unknown icon name gives 0, and the button then uses the
                            // notification's small icon.
                            buttonIconId = context.getResources().getIdentifier(buttonInfo.icon, "drawable", context.getPackageName());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        if (buttonPendingIntent != null) {
                            if (buttonIconId != 0) {
                                builder.addAction(buttonIconId, buttonInfo.title, buttonPendingIntent);
                            } else {
                                builder.addAction(iconId, buttonInfo.title, buttonPendingIntent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            int currentapiVersion = Build.VERSION.SDK_INT;
            // Both branches arm the same expiry alarm. On O and later, setTimeoutAfter also
            // removes the notification after aliveTime plus 60 seconds, for example 120 gives
            // 180,000 ms.
            if (currentapiVersion >= Build.VERSION_CODES.O) {
                PushHelper.scheduleAlarm(context, noteId, config.aliveTime);
                builder.setTimeoutAfter(TimeUnit.SECONDS.toMillis(config.aliveTime + 60));
                // A channel is created only once per id. After that the system keeps its
                // importance, so later payloads cannot change it. The channel has no sound or
                // vibration because this method plays both itself.
                if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                    NotificationChannel notificationChannel;
                    int importanceNew = NotificationManager.IMPORTANCE_DEFAULT;
                    if (config.importance != null) {
                        switch (config.importance) {
                            case "high":
                                importanceNew = NotificationManager.IMPORTANCE_HIGH;
                                break;
                            case "low":
                                importanceNew = NotificationManager.IMPORTANCE_LOW;
                                break;
                            default:
                                importanceNew = NotificationManager.IMPORTANCE_DEFAULT;
                                break;
                        }
                    }
                    notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importanceNew);
                    notificationChannel.enableVibration(false);
                    notificationChannel.setSound(null, null);
                    builder.setChannelId(CHANNEL_ID);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            } else {
                PushHelper.scheduleAlarm(context, noteId, config.aliveTime);
            }

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            int ringerMode = audioManager.getRingerMode();

            // Silent mode skips both vibration and sound. Vibrate mode still allows vibration, but
            // sound needs normal mode.
            if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                // Vibration needs the flag plus a non-blank importance that is not "low". So
                // importance "" gives no vibration, even though it posts on the medium channel.
                if (config.vibrate && hasText(config.importance) && !config.importance.equalsIgnoreCase("low")) {
                    long[] pattern;
                    // Each pattern alternates wait and vibrate times in milliseconds, starting
                    // with a wait. For example, "pattrn2" vibrates 1 s, pauses 1 s and vibrates 1
                    // s. Unknown names get three 250 ms steps. The repeat index -1 plays the
                    // pattern once.
                    switch (config.vibratePattern) {
                        case "pattrn1":
                            pattern = new long[]{0, 1000};
                            break;
                        case "pattrn2":
                            pattern = new long[]{0, 1000, 1000, 1000};
                            break;
                        case "pattrn3":
                            pattern = new long[]{0, 500, 50, 500, 50};
                            break;
                        case "pattrn4":
                            pattern = new long[]{0, 100, 10, 100, 1000, 100, 10, 100, 1000, 100, 10, 100, 1000};
                            break;
                        default:
                            pattern = new long[]{0, 250, 250, 250};
                            break;
                    }

                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                    if (vibrator != null && vibrator.hasVibrator()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // On O and later, the vibration carries alarm-usage audio attributes.
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .build();
                            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1), audioAttributes);
                        } else {
                            vibrator.vibrate(pattern, -1);
                        }
                    }
                }
                if (sound != null) {
                    if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                        // Unlike vibration, sound also plays when importance is blank. Only "low"
                        // mutes it.
                        if (!hasText(config.importance) || !config.importance.equalsIgnoreCase("low")) {
                            DeviceHelper.playSound(context, sound);
                        }
                    }
                }
            }

            // The notification is posted only here, after vibration and sound have already
            // started.
            final Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(noteId, notification);
            // Records the server id together with its slot id in "_note_tbl". The slot is worked
            // out with the same mapping as noteId, so the two values match.
            PushDatabase dbHelper = new PushDatabase(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("_note_id", config.serverId);
            int replaceKey = 1193041;
            if (config.replaceKey != null) {
                switch (config.replaceKey) {
                    case "replace_key_1":
                        replaceKey = 1193042;
                        break;
                    case "replace_key_2":
                        replaceKey = 1193043;
                        break;
                    case "replace_key_3":
                        replaceKey = 1193044;
                        break;
                    case "replace_key_4":
                        replaceKey = 1193045;
                        break;
                }
            }
            values.put("_note_key", replaceKey);
            db.insert("_note_tbl", null, values);
            dbHelper.close();

            // When asked and the screen is off, the screen is woken. Acquiring a lock with
            // ACQUIRE_CAUSES_WAKEUP turns the screen on, and the lock is given a 3,000 ms timeout.
            if (config.screenOn) {
                if (null != context.getSystemService(Context.POWER_SERVICE)) {
                    final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (pm != null && !PushHelper.isScreenOn(context)) {
                        //noinspection deprecation
                        int wakeFlags = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                        final PowerManager.WakeLock wl = pm.newWakeLock(wakeFlags, "acme:notificationLock");
                        wl.acquire(3000);
                        wl.release();
                    }
                }
            }

        }
    }

    /**
     * Uses isInteractive from KITKAT_WATCH on and isScreenOn before that. Without a PowerManager
     * it reports false, so callers treat the screen as off.
     */
    public static boolean isScreenOn(Context context) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                return pm.isInteractive();
            } else {
                //noinspection deprecation
                return pm.isScreenOn();
            }
        }
        return false;
    }

    /**
     * Builds the id sent in postJson's Auth header. A small numeric prefix is joined with the
     * first usable identifier, then hashed with MD5 into 32 uppercase hex digits, zero-padded by
     * %032x. The identifier comes from the serial number, then ANDROID_ID, then a random UUID
     * stored once in prefs. The result is null only if the digest fails.
     */
    public static String computeDeviceId(Context context) {
        // numeric sum of the two digits, not a concatenation
        String devIdShort = String.valueOf(
                (Build.BOARD.length() % 10) +
                (getSystemAbi().length() % 10));
        // For example, a board name of length 7 and an ABI string of length 27 give 7 + 7, so the
        // prefix is "14". The prefix ranges from "0" to "18".
        String deviceId = getSystemSNumber();
        if (deviceId == null || deviceId.equals("unknown")) {
            deviceId = android.provider.Settings.Secure.getString(
                    context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }
        // The UUID is created and saved only when no stored value exists, so the fallback id stays
        // the same across calls.
        if (deviceId == null || deviceId.equals("unknown")) {
            deviceId = PushPrefs.getInstance(context).prefs.getString("device_id", "");
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                PushPrefs.getInstance(context).prefs.edit().putString("device_id", deviceId).apply();
            }
        }
        devIdShort += deviceId;
        MessageDigest m;
        String uniqueId = null;
        try {
            m = MessageDigest.getInstance("MD5");
            m.update(devIdShort.getBytes(), 0, devIdShort.length());
            byte digest[] = m.digest();
            // BigInteger with signum 1 reads the digest as positive, and %032x keeps any leading
            // zeros that toString would drop.
            uniqueId = String.format("%032x", new BigInteger(1, digest)).trim().toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uniqueId;
    }

    /**
     * Joins all supported ABIs with no separator, for example "arm64-v8a" and "armeabi-v7a" become
     * one 20-character string. Before Lollipop the array is empty and the result is "".
     * Build.CPU_ABI is used only if an exception occurs.
     */
    private static String getSystemAbi() {
        String system_abi;
        try {
            String[] supportedAbis = new String[0];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                supportedAbis = Build.SUPPORTED_ABIS;
            }
            StringBuilder builder = new StringBuilder();
            for (String supportedAbi : supportedAbis) {
                builder.append(supportedAbi);
            }
            system_abi = builder.toString();
        } catch (Exception ex) {
            system_abi = Build.CPU_ABI;
        }
        return system_abi;
    }

    /**
     * Reads several system properties in order through reflection on SystemProperties.get, moving
     * on whenever a value is null or empty. Build.SERIAL is the last property-free fallback. A
     * value of "unknown" is passed through, and computeDeviceId then falls back to ANDROID_ID.
     */
    private static String getSystemSNumber() {
        String serial = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "gsm.sn1");
            if (serial == null || serial.isEmpty()) {
                serial = (String) get.invoke(c, "ril.serialnumber");
            }
            if (serial == null || serial.isEmpty()) {
                serial = (String) get.invoke(c, "ro.serialno");
            }
            if (serial == null || serial.isEmpty()) {
                serial = (String) get.invoke(c, "sys.serialnumber");
            }
            if (serial == null || serial.isEmpty()) {
                serial = Build.SERIAL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If reflection failed or SERIAL was reported as "unknown", the SERIAL field is read
        // reflectively again.
        if (serial == null || serial.equals("unknown")) {
            try {
                serial = Objects.requireNonNull(Build.class.getField("SERIAL").get(null)).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return serial;
    }

    /**
     * Reads the whole stream line by line and ends each line with "\n", so "ok" comes back as
     * "ok\n". It always closes the stream. On an IOException it returns what was read up to that
     * point.
     */
    public static String readStream(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Builds the three-field body shared by the dismiss, click and delivery reports. A
     * JSONException is only logged, and the partly filled object is still returned.
     */
    public static JSONObject buildMessageJson(PushMessage message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MessageId", message.messageId);
            jsonObject.put("PackageName", message.packageName);
            jsonObject.put("RegisterId", message.deviceId);
        } catch (JSONException e) {
            Log.e("AcmeFCMPush", " MessageToJson ERROR: ", e);
        }
        return jsonObject;
    }

}
