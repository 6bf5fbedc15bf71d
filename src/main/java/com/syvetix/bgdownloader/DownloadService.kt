/*
 * Runs batches of downloads in an Android foreground service, one batch per start command, with
 * settings taken from intent extras. Each start launches a coroutine that counts itself as
 * waiting, puts the service in the foreground with a progress notification, and then takes a
 * one-permit semaphore so batches run one after another. Each batch runs on the IO dispatcher
 * under a shared supervisor job, using a buffer pool and a concurrency semaphore sized from its
 * own arguments. When the last waiting batch ends, the notifier stops, all downloaders and
 * argument entries are removed, and a completion or failure notice is posted.
 */
package com.syvetix.bgdownloader

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.util.Pools
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Java reads this as DownloadServiceKt.NOTIFICATION_INTERVAL.
 */
const val NOTIFICATION_INTERVAL = 500L

class DownloadService : Service() {
    private val binder = DownloadServiceBinder()

    /**
     * This is a var because a cancelled SupervisorJob cannot take new children, so a later batch
     * replaces it.
     */
    private var job = SupervisorJob()
    /**
     * Keyed by downloaderId, so a later start with the same id overwrites the earlier entry.
     */
    private val argsMap = HashMap<String, DownloadServiceArgs>()
    private val downloaderSemaphore = Semaphore(1)
    /**
     * This count rises before the semaphore wait. With two starts the count is 2; the first
     * finisher drops it to 1 and skips finalizing, and the second drops it to 0 and finalizes.
     */
    private val waitingDownloaderCount = AtomicInteger(0)

    /**
     * Both lateinit fields are assigned in initialize and replaced for each batch, so each batch
     * uses limits from its own maxConcurrentDownloads.
     */
    private lateinit var copyStreamBufferPool: Pools.SynchronizedPool<ByteArray>
    private lateinit var downloadEntitySemaphore: Semaphore

    private var notifierJob: Job? = null

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This scope is not a child of job, so cancelling job does not stop a start that is still
        // waiting for the semaphore.
        CoroutineScope(Dispatchers.Default).launch {
            Log.w("DownloadService", "onStartCommand: Service started")
            waitingDownloaderCount.incrementAndGet()
            // This is called before acquire, so the service enters the foreground at once even
            // when the batch has to queue.
            notifyPrimary()

            downloaderSemaphore.acquire()
            if (notifierJob == null) {
                // The periodic notifier runs in this scope, separate from the supervisor job
                // that carries the downloads.
                notifierJob = createPeriodicNotifierJob(this)
            }
            if (!job.isActive) {
                job = SupervisorJob()
            }
            // The arguments must be stored in argsMap before the download coroutine looks them up
            // by the same id.
            val downloaderId = initialize(intent)

            CoroutineScope(job + Dispatchers.IO).launch {
                // A downloader must already be registered under this id, or the non-null assertion
                // throws.
                val downloader = FgsDownloaderContainer.getDownloader(downloaderId)!!
                Log.w("DownloadService", "Starting download tasks")
                var result = true
                try {
                    DownloadController(
                        job,
                        this@DownloadService.argsMap[downloaderId]!!,
                        copyStreamBufferPool,
                        downloadEntitySemaphore
                    ).downloadAll()
                } catch (e: Exception) {
                    // Cancellation also arrives as an Exception, so a cancelled batch reports
                    // false.
                    result = false
                } finally {
                    val remainingDownloaderCount = waitingDownloaderCount.decrementAndGet()
                    downloader.eventBridge.onAllDownloadComplete(result)

                    // Batches still waiting keep the count above zero, so teardown waits for the
                    // last one.
                    if (remainingDownloaderCount == 0) {
                        withContext(NonCancellable) {
                            // Runs to completion even if the job has been cancelled.
                            finalizeDownloads(result)
                        }
                    }
                    // Releasing the permit in finally lets the next queued batch run after both
                    // success and failure.
                    downloaderSemaphore.release()
                }
            }
        }
        // The system will not recreate the service with a null intent after it kills it.
        return START_NOT_STICKY
    }

    private fun createPeriodicNotifierJob(coroutineScope: CoroutineScope) = coroutineScope.launch {
        ProgressNotifier.instance.runPeriodicNotifier()
    }

    override fun onDestroy() {
        Log.w("DownloadService", "onDestroy: Service is being destroyed")
        stopSelfSafely()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.w("DownloadService", "onTaskRemoved: Service task removed")
        stopSelfSafely()
        super.onTaskRemoved(rootIntent)
    }

    override fun onCreate() {
        super.onCreate()
        Log.w("DownloadService", "onCreate: Service created")
    }

    override fun onTimeout(startId: Int) {
        Log.w("DownloadService", "onTimeout: Service timed out")
        stopAsForeground()
        super.onTimeout(startId)
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w("DownloadService", "onTimeout: Service timed out with FGS type $fgsType")
        stopAsForeground()
        super.onTimeout(startId, fgsType)
    }

    override fun onTrimMemory(level: Int) {
        Log.w("DownloadService", "onTrimMemory: Memory trim requested with level $level")
        super.onTrimMemory(level)
    }

    private fun notifyPrimary() {
        ProgressNotifier.instance.run {

            setOnNotifyHandler { notificationId: Int, notification: Notification ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    // From Android Q the data-sync foreground type is given; older versions use
                    // the two-argument form.
                    startForeground(
                        notificationId,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    )
                else
                    startForeground(notificationId, notification)
            }

            // The first notice shows 0 of the summed size of all registered downloaders.
            notifyOnProgress(0L, FgsDownloaderContainer.totalSize())
        }
    }

    private fun initialize(intent: Intent?): String {
        Log.enableFileLogging(applicationContext)
        // A missing downloaderId falls back to "default_downloader", and missing ints read as 0.
        // maxConcurrentDownloads must be positive, because SynchronizedPool and Semaphore reject
        // 0.
        val args = intent!!.extras!!.run {
            DownloadServiceArgs(
                downloaderId = getString("downloaderId") ?: "default_downloader",
                filesDir = getString("filesDir")!!,
                temporaryPath = getString("temporaryPath")!!,
                retryLimit = getInt("retryLimit"),
                maxConcurrentDownloads = getInt("maxConcurrentDownloads"),
                totalCount = getInt("totalCount"),
                totalSize = getLong("totalSize")
            )
        }
        argsMap[args.downloaderId] = args
        copyStreamBufferPool = Pools.SynchronizedPool(args.maxConcurrentDownloads)
        downloadEntitySemaphore = Semaphore(args.maxConcurrentDownloads)

        return args.downloaderId
    }

    /**
     * Runs when the last waiting downloader has ended: the periodic notifier stops, every
     * downloader's resources are released, the service leaves the foreground and the completion
     * or failure notice is posted.
     */
    private suspend fun finalizeDownloads(result: Boolean) {
        notifierJob?.cancelAndJoin()
        notifierJob = null
        // Iteration runs over a copy because cleanup removes entries from argsMap.
        argsMap.values.toList().forEach { cleanup(it) }
        stopAsForeground()
        // Only the result of the batch that finalizes decides which notice is shown.
        if (result) ProgressNotifier.instance.notifyCompletion() else ProgressNotifier.instance.notifyFailure()
    }

    private fun cleanup(args: DownloadServiceArgs) {
        Log.w("DownloadService", "cleanup: Cleaning up resources for downloader ${args.downloaderId}")
        FgsDownloaderContainer.removeDownloader(args.downloaderId)
        argsMap.remove(args.downloaderId)
    }

    private fun stopSelfSafely() {
        // Downloads are cancelled first, then the service leaves the foreground and stops itself.
        cancelAllDownloads()
        stopAsForeground()
        stopSelf()
    }

    private fun cancelAllDownloads() {
        job.cancel()
        notifierJob?.cancel()
    }

    private fun stopAsForeground() {
        // STOP_FOREGROUND_REMOVE also takes down the foreground notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    inner class DownloadServiceBinder : Binder() {
        /**
         * This lets a bound client remove the foreground state without cancelling downloads.
         */
        fun stopAsForeground() = this@DownloadService.stopAsForeground()
    }

    data class DownloadServiceArgs(
        val downloaderId: String,
        val filesDir: String,
        val temporaryPath: String,
        val retryLimit: Int,
        val maxConcurrentDownloads: Int,
        val totalCount: Int,
        val totalSize: Long
    )
}
