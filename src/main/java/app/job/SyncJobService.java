package app.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class SyncJobService extends JobService {
    // No work is done here; the job ends at once.
    @Override
    public boolean onStartJob(JobParameters param) {
        // false tells JobScheduler the job is already finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters param) {
        // false: no reschedule.
        return false;
    }
}
