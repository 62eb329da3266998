// Stand-in for the Play Store's in-app review, which the host lacks: a Robolectric shadow of Play's
// ReviewManagerFactory that hands the app the review library's own FakeReviewManager. Where a phone shows
// the Play Store's review card, launching the flow prints that it was launched and keeps the activity.
package hoststub;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {
    /** The activity the review flow was last launched on. */
    public static Activity launchedOn;

    @Implementation
    protected static ReviewManager create(Context context) {
        return new FakeReviewManager(context) {
            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                launchedOn = activity;
                System.out.println("  (Play in-app review flow launched on " + activity.getClass().getSimpleName() + ")");
                return super.launchReviewFlow(activity, reviewInfo);
            }
        };
    }
}
