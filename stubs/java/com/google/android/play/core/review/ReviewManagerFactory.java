// Stand-in for Play In-App Review, which only talks to the Play Store app (not here).
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        // The context is ignored here.
        return new ReviewManager();
    }
}
