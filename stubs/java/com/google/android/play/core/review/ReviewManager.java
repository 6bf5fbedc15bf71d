// Stand-in for Play In-App Review, which only talks to the Play Store app (not here): the request
// is granted, and a launched flow is written as a log line.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    public static final String LOG_TAG = "PlayReview";

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        // reviewInfo is ignored here; the library launches the flow it describes.
        Log.i(LOG_TAG, "review flow launched on " + activity.getClass().getName());
        return Tasks.forResult(null);
    }
}
