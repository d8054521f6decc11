/*
 * The Application subclass that sets up process-wide services on start-up. It exposes itself as a
 * static instance, installs leak detection, initialises Joda-Time, and registers the job creator.
 * It then initialises preferences, bumps the start counter, and creates the notification channel.
 * Finally it cancels all jobs and reschedules four of them on a background thread after a delay. A
 * change to the notification frequency preference reschedules the achievements job.
 */
package de.prinevan.count_it;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;

import com.evernote.android.job.JobManager;
import com.squareup.leakcanary.LeakCanary;

import de.prinevan.count_it.data.provider.EventCounterContent;
import de.prinevan.count_it.jobs.CheckAchievementsJob;
import de.prinevan.count_it.jobs.CleanUpInstancesJob;
import de.prinevan.count_it.jobs.EventCounterJobCreator;
import de.prinevan.count_it.jobs.UpdateCountersJob;
import de.prinevan.count_it.util.AndroidLogger;
import de.prinevan.count_it.util.AndroidNotificationBuilder;
import de.prinevan.count_it.util.AndroidPreferences;
import de.prinevan.count_it.util.Log;
import de.prinevan.count_it.util.PrefUtils;

import net.danlew.android.joda.JodaTimeAndroid;

public class EventCounterApp extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = "eventcounter";

    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static EventCounterApp mInstance;

    public static EventCounterApp getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        enableStrictMode();

        mInstance = this;

        LeakCanary.install(this);

        // Measures and logs how long the Joda-Time setup takes.
        long start = System.currentTimeMillis();
        JodaTimeAndroid.init(this);
        long took = System.currentTimeMillis() - start;
        Log.v(TAG, "setting up joda-time: ", took);

        // The job creator is registered before any scheduling below, so scheduled jobs can be
        // instantiated.
        JobManager.create(this).addJobCreator(new EventCounterJobCreator());

        // When logging is on, a background thread dumps every column of every event row for
        // debugging.
        if (Log.isLogEnabled()) {
            new Thread(new Runnable() {

                @Override
                public void run() {

                    Cursor c = getContentResolver().query(EventCounterContent.Events.CONTENT_URI, EventCounterContent.Events.PROJECTION, null, null, null);
                    if (c.moveToFirst()) {
                        do {
                            Log.v(TAG, "event:");
                            for (int i = 0; i < EventCounterContent.Events.PROJECTION.length; i++) {
                                Log.v(TAG, EventCounterContent.Events.PROJECTION[i] + " -> " + c.getString(i));
                            }
                        } while (c.moveToNext());
                    }

                    c.close();
                }

            }).start();
        }

        // Preferences are initialised before the start counter is incremented.
        PrefUtils.INSTANCE.doInitPrefs(this);
        PrefUtils.INSTANCE.doIncrementAppStartCounter(this);

        prepareNotificationChannels();

        // Cancelling everything drops schedules left over from earlier runs, so each scheduling
        // call below starts from a clean set.
        JobManager.create(getApplicationContext()).cancelAll();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // delay scheduling of the jobs after start up
                try {
                    // Waits 10 s. If interrupted, it prints the trace and schedules anyway.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                CleanUpInstancesJob.Companion.scheduleJob(getApplicationContext());
                // Schedules an immediate counter update and a separate one for the next morning.
                UpdateCountersJob.Companion.scheduleImmediateJob(getApplicationContext());
                UpdateCountersJob.Companion.scheduleJobToRunNextMorning(getApplicationContext());
                CheckAchievementsJob.Companion.scheduleJob(getApplicationContext());
            }
        }).start();

    }

    private void prepareNotificationChannels() {
        AndroidPreferences preferences = new AndroidPreferences(getApplicationContext());
        AndroidNotificationBuilder builder = new AndroidNotificationBuilder(getApplicationContext(), preferences, new AndroidLogger());
        builder.createNotificationChannel();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the notification frequency key triggers work here; other keys are ignored.
        if (Constants.KEY_NOTIFICATION_FREQUENCY.equals(key)) {
            CheckAchievementsJob.Companion.scheduleJob(getApplicationContext());
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void enableStrictMode() {
    }
}
