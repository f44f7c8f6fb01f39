package app.favorites;

import android.app.job.JobInfo;

import util.function.a0_2;

public final class JobIdPredicate implements a0_2 {
    public final int jobId;

    public JobIdPredicate(int jobId) {
        super();
        this.jobId = jobId;
    }

    @Override
    public boolean test(Object o) {
        // Matches by job ID only, and that ID is the job type's ordinal.
        return ((JobInfo) o).getId() == jobId;
    }
}
