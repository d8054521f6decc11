package de.prinevan.count_it;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evernote.android.job.JobRunner;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.domain.Event;
import de.prinevan.count_it.domain.Instance;
import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.DefaultConverterFactory;

/** Base of the Robolectric tests: rows in the app's provider, and a fresh JobManager per test. */
public abstract class TestData {

    protected final Context ctx = RuntimeEnvironment.getApplication();
    protected final Cupboard cupboard = new Cupboard(new DefaultConverterFactory(true));

    {
        cupboard.register(Event.class);
        cupboard.register(Instance.class);
    }

    /**
     * EventBus and Crouton's queue are process-wide: activities of earlier tests stay subscribed,
     * and a Crouton still showing from an earlier test would hold back the next one.
     */
    @Before
    public void resetProcessWideState() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Crouton.cancelAllCroutons();
    }

    @After
    public void resetJobManager() throws Exception {
        finishAppStartScheduling();
        JobRunner.reset();
    }

    /**
     * EventCounterApp schedules its jobs from a thread that first sleeps 10 s: wake it and wait, so
     * that it schedules within its own test and not into a later test's JobManager.
     */
    protected static void finishAppStartScheduling() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(EventCounterApp.class.getName() + "$")) {
                    if (thread.getState() == Thread.State.TIMED_WAITING) {
                        thread.interrupt();
                    }
                    thread.join(10000);
                    break;
                }
            }
        }
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Loaders and AsyncTasks run on background threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** timespan 0 daily, 1 weekly, 2 monthly; type 0 upper limit, 1 target. */
    protected Event addEvent(String name, int timespan, int type, int limit, int counter, int sortOrder) {
        Event event = new Event();
        event.setEventName(name);
        event.setCounterTimespan(timespan);
        event.setCounterType(type);
        event.setCounterLimit(limit);
        event.setEventCounter(counter);
        event.setSortOrder(sortOrder);
        cupboard.withContext(ctx).put(EventCounterContent.Events.CONTENT_URI, event);
        return event;
    }

    protected Instance addInstance(Event event, long timestamp, Instance.Type type) {
        Instance instance = new Instance(null, new Date(timestamp), event.getId(), type);
        cupboard.withContext(ctx).put(EventCounterContent.Instances.CONTENT_URI, instance);
        return instance;
    }

    protected Event loadEvent(long id) {
        Uri uri = ContentUris.withAppendedId(EventCounterContent.Events.CONTENT_URI, id);
        return cupboard.withContext(ctx).get(uri, Event.class);
    }
}
