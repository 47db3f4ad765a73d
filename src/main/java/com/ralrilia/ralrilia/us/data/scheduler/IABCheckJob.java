/*
 * Schedules an immediate job without extras, replacing a pending one with the same tag, whose run
 * calls OtherDownloadService.checkIapAndSubscriptionsDirectly with the job's context and always
 * reports success.
 */
package com.ralrilia.ralrilia.us.data.scheduler;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.ralrilia.ralrilia.us.data.services.OtherDownloadService;

public class IABCheckJob extends Job {

    public static final String TAG = "IABCheckJob";

    public static void scheduleJob() {
        // Schedule a new job
        new JobRequest.Builder(IABCheckJob.TAG)
            .startNow()
            .setUpdateCurrent(true)
            .build()
            .schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        OtherDownloadService.checkIapAndSubscriptionsDirectly(getContext());
        return Result.SUCCESS;
    }
}
