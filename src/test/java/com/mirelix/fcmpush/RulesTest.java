/*
 * Each test builds its object directly instead of going through the executor or a pushed message;
 * only the database test needs Robolectric's application context.
 */
package com.mirelix.fcmpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.PriorityBlockingQueue;

import app.model.DeviceInfo;
import app.model.NotificationConfig;
import app.push.PushHelper;
import app.store.PushDatabase;
import app.task.PriorityFuture;
import app.task.PriorityFutureComparator;
import app.task.Task;
import app.task.TaskPriority;

/** The rules under the push flow: queue order, priorities, retry counters and the pushed JSON. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void queueHandsOutTheHigherPriorityFirst() {
        PriorityFuture<Object> low = new PriorityFuture<>(() -> null);
        PriorityFuture<Object> high = new PriorityFuture<>(() -> null);
        // priority is a public field, set here without a Task.
        low.priority = 1;
        high.priority = 9;
        PriorityBlockingQueue<Runnable> queue = new PriorityBlockingQueue<>(10, new PriorityFutureComparator());
        queue.add(low);
        queue.add(high);
        // The high-priority future comes out first, though it was added last.
        assertSame(high, queue.poll());
    }

    @Test
    public void negativePriorityIsRefused() {
        int value = TaskPriority.DEFAULT.value;
        // The enum constant is shared across the JVM, so the finally block restores the saved
        // value before any other test builds a Task.
        TaskPriority.DEFAULT.value = -1;
        try {
            // Task's constructor refuses a negative priority with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> new Task(0, TaskPriority.DEFAULT) {
                @Override
                public Object doWork() {
                    return null;
                }
            });
        } finally {
            TaskPriority.DEFAULT.value = value;
        }
    }

    @Test
    public void retryCountersArePerMessageAndType() {
        PushDatabase database = new PushDatabase(RuntimeEnvironment.getApplication());
        database.addAlarm("m1");
        database.addAlarm("m1");
        database.addAlarm("m2");
        database.incrementAlarmCount("m1", "type_click");
        database.incrementAlarmCount("m1", "type_click");
        // An increment with an unknown type is counted nowhere: getAlarmCount still gives 0 for
        // it.
        database.incrementAlarmCount("m1", "type_unknown");
        assertEquals(2, database.getAlarmCount("m1", "type_click"));
        // Counters are kept per message and per type: m1's dismiss count and m2's click count stay
        // 0.
        assertEquals(0, database.getAlarmCount("m1", "type_dismiss"));
        assertEquals(0, database.getAlarmCount("m2", "type_click"));
        assertEquals(0, database.getAlarmCount("m1", "type_unknown"));
    }

    @Test
    public void parseConfigDefaultsAndButtons() throws Exception {
        // The second button has an empty title and is dropped; the first button's subaction1
        // object comes back as JSON text, and its missing subaction3 as "".
        NotificationConfig config = PushHelper.parseConfig(new JSONObject("{\"title\":\"T\",\"buttons\":["
                + "{\"id\":3,\"title\":\"Open\",\"icon\":\"ic\",\"action\":{\"name\":\"json\",\"subaction1\":{\"a\":1},\"subaction2\":\"s2\"}},"
                + "{\"id\":4,\"title\":\"\"}]}"));
        // Absent string fields become "", and absent numbers and flags become 0 and false, but a
        // missing top-level action stays null.
        assertEquals("", config.body);
        assertEquals("", config.importance);
        assertEquals(0, config.aliveTime);
        assertFalse(config.vibrate);
        assertNull(config.action);
        assertEquals(1, config.buttons.size());
        DeviceInfo button = config.buttons.get(0);
        assertEquals(3, button.id);
        assertEquals("Open", button.title);
        assertEquals("ic", button.icon);
        assertEquals("json", button.action);
        assertEquals("{\"a\":1}", button.subaction1);
        assertEquals("s2", button.subaction2);
        assertEquals("", button.subaction3);
    }
}
