/*
 * Matches a JobInfo whose ID equals jobId; FavoritesJobScheduler uses it to find a pending job
 * below API level N.
 */
package app.favorites;

import android.app.job.JobInfo;

import com.annimon.stream.function.Predicate;

public final class JobIdPredicate implements Predicate {
    public final int jobId;

    public JobIdPredicate(int jobId) {
        super();
        this.jobId = jobId;
    }

    @Override
    public boolean test(Object o) {
        return ((JobInfo) o).getId() == jobId;
    }
}
