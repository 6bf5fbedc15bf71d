// Stand-in for Play In-App Review's granted request (the Play Store app is not here).
package com.google.android.play.core.review;

/**
 * Empty here; the library's ReviewInfo carries what launchReviewFlow needs.
 */
public class ReviewInfo {
}
