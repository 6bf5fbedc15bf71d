/*
 * Plain implementation of IInitializeArgs. Because it is a data class holding arrays, equals and
 * hashCode compare array references, not contents.
 */
package com.syvetix.bgdownloader

data class FgsDownloaderArgs(
    override val responseTimeoutAsMinutes: Int,
    override val readTimeoutAsSeconds: Int,
    override val retryLimit: Int,
    override val maxConcurrentDownloads: Int,
    override val totalSize: Long,
    override val downloadSrcUrls: Array<String>,
    override val downloadDstPaths: Array<String>,
    override val startBytes: LongArray,
    override val endBytes: LongArray
) : IInitializeArgs
