// The phone's job scheduler for the launcher: keeps each work item the app enqueues (JobIntentService's
// enqueueWork) with its job, for the launcher to run as the phone does; Robolectric's own scheduler
// keeps the job only and drops the work.
package hoststub;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.util.Pair;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowHostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private final ConcurrentLinkedQueue<Pair<JobInfo, JobWorkItem>> work = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        work.add(Pair.create(job, item));
        return super.enqueue(job, item);
    }

    /** The oldest work item not yet run, with its job, or null. */
    public Pair<JobInfo, JobWorkItem> nextWork() {
        return work.poll();
    }
}
