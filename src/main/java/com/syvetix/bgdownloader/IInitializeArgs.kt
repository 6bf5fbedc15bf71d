/*
 * Settings contract. FgsDownloader uses the timeouts for its HTTP client and hands the rest to
 * DownloadInfo and the service.
 */
package com.syvetix.bgdownloader

interface IInitializeArgs {
    val responseTimeoutAsMinutes: Int
    val readTimeoutAsSeconds: Int
    val retryLimit: Int
    val maxConcurrentDownloads: Int
    val totalSize: Long
    val downloadSrcUrls: Array<String>
    val downloadDstPaths: Array<String>
    val startBytes: LongArray
    val endBytes: LongArray
}
