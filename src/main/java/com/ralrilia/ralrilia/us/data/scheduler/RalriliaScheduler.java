/*
 * Builds a fresh job object for the tag the job library asks for, one case per job class in this
 * package; a tag not listed yields null, so a job class must be added here for its scheduled
 * requests to run.
 */
package com.ralrilia.ralrilia.us.data.scheduler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class RalriliaScheduler implements JobCreator {

    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        switch (tag) {
            case InitialDownloadJob.TAG:    { return new InitialDownloadJob();       }
            case DownloadMonthJob.TAG:      { return new DownloadMonthJob();         }
            case IABCheckJob.TAG:           { return new IABCheckJob();              }
            case DownloadMonthResourcesJob.TAG:      { return new DownloadMonthResourcesJob();         }
            default: {                        return null;                           }
        }
    }
}
