package de.prinevan.count_it;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.prinevan.count_it.jobs.CheckAchievementsJob;
import de.prinevan.count_it.jobs.UpdateCountersJob;
import de.prinevan.count_it.util.IntentUtils;

/**
 * Catches the {@linkplain Intent#ACTION_BOOT_COMPLETED boot completed} broadcasts and schedules
 * the jobs that update the counters and check achievements.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    /**
     * Scheduled jobs do not survive a reboot, so they are scheduled again here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        IntentUtils.debugIntent(intent, EventCounterApp.TAG);
        // Re-schedule updates for all counters:
        UpdateCountersJob.Companion.scheduleImmediateJob(context.getApplicationContext());
        // Counters are updated once now and again on the next morning.
        UpdateCountersJob.Companion.scheduleJobToRunNextMorning(context.getApplicationContext());
        // Re-schedule the achievements check:
        CheckAchievementsJob.Companion.scheduleJob(context.getApplicationContext());
    }
}
