/*
 * Reports that network retries ran out, with the retry count and URL in its message and the
 * underlying failure as its cause.
 */
package com.syvetix.bgdownloader

class FgsDownloaderNetworkExhaustedException(retryCount: Int, src: String, cause: Throwable)
    : FgsDownloaderException("Network error exhausted after $retryCount retries: $src", cause)
