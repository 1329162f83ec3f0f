/*
 * Handles an incoming Firebase data message as a background task. When the data map has a
 * notification or json entry, it queues a DeliverTask for the message_id and then passes the
 * payload to PushHelper. Unlike the report tasks it is built with task id 1.
 */
package app.push2;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import app.push.PushHelper;
import app.task.Task;
import app.task.TaskExecutor;
import app.task.TaskPriority;

import java.util.Map;

public class NotificationTask extends Task {

    public Context context;
    public RemoteMessage message;

    public NotificationTask(Context context, RemoteMessage message) {
        super(1, TaskPriority.DEFAULT);
        this.context = context;
        this.message = message;
    }

    @Override
    public Object doWork() {
        try{
            Map<String, String> data = message.getData();
            if (data.size() > 0) {
                String notification = data.get("notification");
                String noteJson = data.get("json");
                String messageId = data.get("message_id");
                // A message with neither entry is ignored, and no delivery is reported for it.
                if(noteJson != null || notification != null) {
                    //Send Delivery Request
                    DeliverTask dt = new DeliverTask(context, messageId);
                    // The delivery report runs on the shared pool, in parallel with the handling
                    // below.
                    TaskExecutor.getInstance().execute(dt);
                    // With both entries the JSON handler is used. A message with json alone is
                    // reported as delivered but gets no further handling.
                    if (notification != null && noteJson != null) {
                        PushHelper.handleNotificationJson(context, messageId, notification, noteJson);
                    } else if (notification != null){
                        PushHelper.handleNotification(context, messageId, notification);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
