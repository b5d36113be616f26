/*
 * Runs a persisted periodic job, about every 15 minutes with any network, that triggers an update
 * check and the stats background work. onStartJob returns true and finishes the job only when the
 * background callback posts back to the main thread. onStopJob cancels that work, and the active
 * field keeps a late callback from finishing a stopped job.
 */
package com.selroro.game;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Future;

public final class HeartbeatJob extends JobService {
    static final int ID = 17401; private Future<?> work; private JobParameters active;
    static void schedule(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            // An already-pending job with this ID is left alone, so repeated calls do not
            // reschedule or reset the period.
            for (JobInfo job : scheduler.getAllPendingJobs()) if (job.getId() == ID) return;
            scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, HeartbeatJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60_000L).setPersisted(true).build());
        } catch (RuntimeException ignored) {}
    }
    @Override public boolean onStartJob(JobParameters job) {
        active = job;
        UpdateManager.get(this).check(false);
        work = StatsService.get(this).background(() -> new Handler(getMainLooper()).post(() -> {
            // The main-thread check finishes only the job that is still current; after onStopJob,
            // active is null and the callback does nothing.
            if (active == job) { active = null; jobFinished(job, false); }
        }));
        return true;
    }
    /**
     * Returning true asks the scheduler to retry the stopped run.
     */
    @Override public boolean onStopJob(JobParameters job) { active = null; if (work != null) work.cancel(true); return true; }
}
