/*
 * Three separate constructors fill the same three Object fields with different kinds of value. A
 * caller must know which constructor built an instance before it casts those fields.
 */
package app.config;

import app.animation3.SingleAnimation;
import app.task.TaskItem;

import android.content.Context;
import android.os.HandlerThread;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public final class SleepTimeHelper {
    public static volatile SleepTimeHelper instance;
    public final Object items;
    public final Object results;
    public final Object source;

    /**
     * The HandlerThread is started here, so each instance built this way keeps a live thread
     * running.
     */
    public SleepTimeHelper(Context context) {
        this.items = context.getApplicationContext();
        this.results = new HandlerThread("get_sleep_time");
        ((HandlerThread) this.results).start();
        this.source = Executors.newFixedThreadPool(1);
    }

    /**
     * Builds two lists that run in parallel with items. Index i of each list holds the keyframe
     * animation and the created animation for the i-th TaskItem. Every element must be a TaskItem,
     * or the cast throws ClassCastException.
     */
    public SleepTimeHelper(List items) {
        this.source = items;
        this.items = new ArrayList(items.size());
        this.results = new ArrayList(items.size());
        for (int i = 0; i < items.size(); i++) {
            ((ArrayList) this.items).add(new SingleAnimation(((TaskItem) items.get(i)).keyframeValue.keyframes));
            ((ArrayList) this.results).add(((TaskItem) items.get(i)).animatableValue.createAnimation());
        }
    }

    public SleepTimeHelper(Method intent, Method result, Method cts) {
        this.items = intent;
        this.results = result;
        this.source = cts;
    }
}
