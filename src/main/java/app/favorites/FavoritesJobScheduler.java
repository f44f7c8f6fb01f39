package app.favorites;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.content.ContextCompat;
import com.dalrato.wfmu.app.job.UpdateFavoritesJobService;
import com.einzelcode.woofmoo.R;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

/**
 * Schedules favorite-update jobs.
 */
public final class FavoritesJobScheduler {
    /** Types of jobs that can be scheduled with a {@code JobScheduler}. */
    public enum JobType {
        UPDATE_FAVORITES
    }

    /**
     * Schedules a job for execution, unless it is already pending.
     * @param context A <code>Context</code> to get system services with.
     * @param jobType A <code>JobType</code> to search for and determine the schedule.
     * @return 0 if the scheduler could not be acquired, 1 if the job is already pending,
     * otherwise {@code JobScheduler.RESULT_SUCCESS} or {@code JobScheduler.RESULT_FAILURE}
     * depending on whether the job was successfully scheduled.
     */
    public static int scheduleUpdateJob(Context context, JobType jobType) {
        final JobScheduler scheduler = ContextCompat.getSystemService(context, JobScheduler.class);
        if (scheduler == null) {
            return 0;
        }

        // The job ID is the enum ordinal. Jobs are persisted, so reordering or inserting constants
        // changes the IDs of jobs that are already stored.
        final int jobId = jobType.ordinal();
        JobInfo existingJob = null;

        // getPendingJob exists only from API 24 (N), so older versions scan every pending job for
        // the ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Search all pending jobs for the one with this ID.
            final Stream pendingJobs = Stream.ofNullable(scheduler.getAllPendingJobs());
            final ObjFilter matches = new ObjFilter<>(pendingJobs.iterator(), new JobIdPredicate(jobId));
            final Optional match;
            if (matches.hasNext()) {
                match = Optional.of(matches.next());
            } else {
                match = Optional.empty();
            }
            // This is null when no pending job has this ID.
            existingJob = (JobInfo) match.orElse(null);
        } else {
            existingJob = scheduler.getPendingJob(jobId);
        }

        // Returning early keeps an existing periodic job from being replaced by a new schedule
        // with the same ID.
        if (existingJob != null) {
            return 1;
        }

        switch (jobType) {
        case UPDATE_FAVORITES:
            ComponentName service = new ComponentName(context, UpdateFavoritesJobService.class);
            Resources resources = context.getResources();
            int pollInterval = resources.getInteger(R.integer.job_update_bookmarks_periodic_interval);

            JobInfo.Builder schedule = new JobInfo.Builder(jobId, service)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true);

            // The flex interval overload is only used from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                schedule = schedule.setPeriodic(pollInterval,
                    resources.getInteger(R.integer.job_update_bookmarks_periodic_flex));
            } else {
                schedule = schedule.setPeriodic(pollInterval);
            }

            // Battery-not-low requires API 26, and network byte estimates require API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                schedule = schedule.setRequiresBatteryNotLow(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Estimates a 100 KiB download (100 × 1024 = 102400 bytes) and no upload.
                    schedule = schedule.setEstimatedNetworkBytes(102400L, 0L);
                }
            }

            return scheduler.schedule(schedule.build());
        default:
            // Every JobType needs a case here. A new constant without one throws.
            throw new IllegalArgumentException();
        }
    }
}
