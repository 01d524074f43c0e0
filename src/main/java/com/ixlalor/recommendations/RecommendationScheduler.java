/*
 * Registers RecommendationJobService as a periodic JobScheduler job that runs about every six
 * hours when any network is available and, from API 26, battery and storage are not low.
 * Scheduling again with the same JOB_ID replaces the existing job rather than adding another. A
 * null context, a missing scheduler service or any exception ends the call, with a log entry for
 * the latter two.
 */
package com.ixlalor.recommendations;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Schedules the periodic recommendation job.
 */
public final class RecommendationScheduler {

    private static final String TAG = "IxlalorRecScheduler";

    /** Fixed job id used for every scheduling call. */
    private static final int JOB_ID = 1498235474;

    /** Period: 6 hours. */
    private static final long INTERVAL_MS = 6L * 60L * 60L * 1000L;

    /**
     * Only static members; not instantiated.
     */
    private RecommendationScheduler() {}

    public static void schedule(Context ctx) {
        if (ctx == null) return;
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) {
                Log.w(TAG, "JobScheduler unavailable");
                return;
            }
            ComponentName comp = new ComponentName(ctx, RecommendationJobService.class);
            JobInfo.Builder b = new JobInfo.Builder(JOB_ID, comp)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(INTERVAL_MS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // setRequiresBatteryNotLow and setRequiresStorageNotLow exist since API 26
                b.setRequiresBatteryNotLow(true);
                b.setRequiresStorageNotLow(true);
            }
            // rc is RESULT_SUCCESS or RESULT_FAILURE; a failure is only logged and not retried
            // here.
            int rc = js.schedule(b.build());
            if (rc == JobScheduler.RESULT_SUCCESS) {
                Log.i(TAG, "Job scheduled (id=" + JOB_ID + ", periodMs=" + INTERVAL_MS + ")");
            } else {
                Log.w(TAG, "Job schedule returned " + rc);
            }
        } catch (Throwable t) {
            Log.e(TAG, "schedule failed", t);
        }
    }
}
