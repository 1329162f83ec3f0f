/*
 * Reports a click on a push message as a background task: doWork builds a PushMessage from the
 * app's package name, the given message id and the computed device id, then hands it to
 * PushHelper.reportClick.
 */
package app.push2;

import android.content.Context;

import app.model.PushMessage;
import app.push.PushHelper;
import app.task.Task;
import app.task.TaskPriority;

public class ClickTask extends Task {

    public Context context;
    public String messageId;

    public ClickTask(Context context, String messageId) {
        super(0, TaskPriority.DEFAULT);
        this.context = context;
        this.messageId = messageId;
    }

    @Override
    public Object doWork() {
        try {
            PushMessage message = new PushMessage();
            message.packageName = context.getPackageName();
            message.messageId = messageId;
            message.deviceId = PushHelper.computeDeviceId(context);
            PushHelper.reportClick(context, message);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
