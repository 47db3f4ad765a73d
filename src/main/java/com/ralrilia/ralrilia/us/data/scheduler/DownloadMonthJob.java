/*
 * Runs a month download as a background job: scheduleJob puts the month id and a
 * new-month-checking flag into extras and schedules an immediate job under TAG, and onRunJob reads
 * them back and passes them to DownloadService.downloadMonthDirectly.
 */
package com.ralrilia.ralrilia.us.data.scheduler;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.ralrilia.ralrilia.us.data.services.DownloadService;

public class DownloadMonthJob extends Job {

    public static final String TAG = "DownloadMonthJob";

    /**
     * setUpdateCurrent(true) makes a new request replace a pending job with the same tag, so only
     * the latest month id waits to run.
     */
    public static void scheduleJob(long monthId, boolean isNewMonthChecking) {
        // Create extras
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putLong("month_id", monthId);
        extras.putBoolean("is_new_month_checking", isNewMonthChecking);

        // Schedule a new job
        new JobRequest.Builder(DownloadMonthJob.TAG)
            .startNow()
            .addExtras(extras)
            .setUpdateCurrent(true)
            .build()
            .schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        // A missing id reads as -1, so the download is skipped, but the job still reports success.
        if (params.getExtras().getLong("month_id", -1) >= 0) {
            DownloadService.downloadMonthDirectly(getContext(), params.getExtras().getLong("month_id", -1), params.getExtras().getBoolean("is_new_month_checking", false));
        }
        return Result.SUCCESS;
    }
}
