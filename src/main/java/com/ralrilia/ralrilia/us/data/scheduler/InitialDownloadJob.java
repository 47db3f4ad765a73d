/*
 * Schedules an immediate job under TAG, replacing a pending one with the same tag; when it runs it
 * calls DownloadService.initialDownloadDirectly with the job's context and true, and always
 * reports success.
 */
package com.ralrilia.ralrilia.us.data.scheduler;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.ralrilia.ralrilia.us.data.services.DownloadService;

public class InitialDownloadJob extends Job {

    public static final String TAG = "InitialDownloadJob";

    public static void scheduleJob() {
        // Schedule a new job
        new JobRequest.Builder(InitialDownloadJob.TAG)
            .startNow()
            .setUpdateCurrent(true)
            .build()
            .schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        DownloadService.initialDownloadDirectly(getContext(), true);
        return Result.SUCCESS;
    }
}
