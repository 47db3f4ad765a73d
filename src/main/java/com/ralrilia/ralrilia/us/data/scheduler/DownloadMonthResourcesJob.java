/*
 * Downloads a month's resources as a background job: scheduleJob stores the month id, a
 * notification id and a force flag as extras and schedules an immediate job under TAG, which
 * replaces a pending job with the same tag; onRunJob hands the extras to
 * OtherDownloadService.downloadMonthResourcesDirectly.
 */
package com.ralrilia.ralrilia.us.data.scheduler;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.ralrilia.ralrilia.us.data.services.OtherDownloadService;

public class DownloadMonthResourcesJob extends Job {

    public static final String TAG = "DownloadMonthResourcesJob";

    public static void scheduleJob(long monthId, int notificationId, boolean isForce) {
        // Create extras
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putLong("month_id", monthId);
        extras.putInt("notification_id", notificationId);
        extras.putBoolean("is_force", isForce);

        // Schedule a new job
        new JobRequest.Builder(DownloadMonthResourcesJob.TAG)
            .startNow()
            .addExtras(extras)
            .setUpdateCurrent(true)
            .build()
            .schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        // Missing extras fall back to -1 for both ids and false for force, and the values are
        // passed on without a check; the job reports success whatever the service does.
        OtherDownloadService.downloadMonthResourcesDirectly(getContext(), params.getExtras().getInt("notification_id", -1), params.getExtras().getLong("month_id", -1), params.getExtras().getBoolean("is_force", false));

        return Result.SUCCESS;
    }
}
