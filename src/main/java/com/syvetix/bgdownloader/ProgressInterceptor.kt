/*
 * Wraps each response body from the chain in a ProgressResponseBody so that reads report progress.
 * The thread's traffic stats tag is set while the request proceeds.
 */
package com.syvetix.bgdownloader

import android.net.TrafficStats
import okhttp3.Interceptor
import okhttp3.Response

class ProgressInterceptor(private val progressCallback: (Long, Long, String, Boolean, Boolean) -> Unit,
                          private val threadStatsTag: Int) :
    Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        TrafficStats.setThreadStatsTag(threadStatsTag)
        return try {
            val originalResponse = chain.proceed(chain.request())
            val progressResponseBody = ProgressResponseBody(originalResponse, progressCallback)
            originalResponse.newBuilder()
                .body(progressResponseBody)
                .build()
        } finally {
            // Cleared in finally so the tag is removed even when proceed throws.
            TrafficStats.clearThreadStatsTag()
        }
    }

}
