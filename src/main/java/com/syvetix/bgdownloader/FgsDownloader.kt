/*
 * Represents one download job. initialize stores the activity, args and event bridge, builds an
 * OkHttpClient from the timeouts and registers this instance in FgsDownloaderContainer under its
 * random id. download then builds DownloadInfo on a Default-dispatcher coroutine and starts
 * DownloadService with an intent carrying that id and the settings. initialize must run before
 * download, totalCount or totalSize, because the lateinit fields they read throw until it has run.
 */
package com.syvetix.bgdownloader

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.core.util.Pools
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

internal class FgsDownloader {
    private lateinit var appContext: Context
    private var activity: Activity? = null

    /**
     * Sized by maxConcurrentDownloads, so the pool keeps at most that many idle buffers.
     */
    private var copyStreamBufferPool: Pools.SynchronizedPool<ByteArray>? = null
    internal lateinit var httpClient: OkHttpClient
    internal lateinit var eventBridge: EventBridge
    /**
     * Fixed per instance; it is the key in FgsDownloaderContainer and the "downloaderId" extra
     * sent to the service.
     */
    internal val id: String = UUID.randomUUID().toString()

    internal lateinit var downloadInfo: DownloadInfo

    /**
     * Atomic so other threads can read it safely; FgsDownloaderContainer.downloadedSize sums it
     * over all downloaders.
     */
    internal val downloadedSizeWithBase = AtomicLong(0)
    /**
     * One per source URL, so three URLs give 3.
     */
    internal val totalCount
        get() = downloaderArgs.downloadSrcUrls.size
    internal val totalSize
        get() = downloaderArgs.totalSize

    private lateinit var downloaderArgs: IInitializeArgs
    private lateinit var filesDir: String
    private lateinit var temporaryPath: String

    fun initialize(activity: Activity, downloaderArgs: IInitializeArgs, eventBridge: EventBridge) {
        appContext = activity.application.applicationContext
        this.activity = activity
        this.eventBridge = eventBridge
        this.downloaderArgs = downloaderArgs

        copyStreamBufferPool =
            Pools.SynchronizedPool(downloaderArgs.maxConcurrentDownloads)

        // getExternalFilesDir returns null when shared storage is unavailable, so `!!` throws
        // here.
        temporaryPath = appContext.getExternalFilesDir("tmp")!!.absolutePath
        filesDir = appContext.getExternalFilesDir(null)!!.absolutePath

        // No response cache; callTimeout bounds a whole call in minutes and readTimeout each read
        // gap in seconds, so 30 and 60 give 30 minutes per call and 60 seconds between reads.
        httpClient = OkHttpClient.Builder().cache(null)
            .callTimeout(downloaderArgs.responseTimeoutAsMinutes.toLong(), TimeUnit.MINUTES)
            .readTimeout(downloaderArgs.readTimeoutAsSeconds.toLong(), TimeUnit.SECONDS).build()

        // Registering lets code holding only the id, such as the service, look this instance up.
        FgsDownloaderContainer.addDownloader(this)
    }

    fun download() {
        // A fresh scope per call, so the launched job is not tied to any caller's lifecycle.
        val coroutineScope = CoroutineScope(Dispatchers.Default)
        coroutineScope.launch {
            val intent = Intent(appContext, DownloadService::class.java)
                .putExtras(bundleOf("downloaderId" to id,
                    "filesDir" to filesDir,
                    "temporaryPath" to temporaryPath,
                    "retryLimit" to downloaderArgs.retryLimit,
                    "maxConcurrentDownloads" to downloaderArgs.maxConcurrentDownloads,
                    "totalCount" to downloaderArgs.downloadSrcUrls.size,
                    "totalSize" to downloaderArgs.totalSize))

            // The service reads downloadInfo, so it must be set before the service starts
            downloadInfo = DownloadInfo(
                downloaderArgs.downloadSrcUrls.toMutableList(),
                downloaderArgs.downloadDstPaths.toMutableList(),
                downloaderArgs.startBytes.toMutableList(),
                downloaderArgs.endBytes.toMutableList()
            )

            appContext.startService(intent)
        }
    }
}
