/*
 * Downloads a list of URLs to destination paths on background threads, passing work and progress
 * between threads through unlimited coroutine channels. download() queues one DownloadRequest per
 * URL into pendingChannel; one consumer thread runs downloadRoutine for each request in turn,
 * which writes to a hashed temporary path, moves the file into place and posts a
 * DoneDownloadReport to doneChannel. A second thread turns those reports into completion counts.
 * Byte reports from the HTTP interceptor flow through eachDownloadReportChannel into throttled
 * progress callbacks and notifications. initialize must run before download because it sets the
 * lateinit channels, paths and client, and a companion map of instances lets notifications and
 * temporary-directory cleanup span every registered downloader.
 */
package com.syvetix.bgdownloader

import android.app.Application
import android.content.Context
import androidx.core.util.Pools
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.text.ParseException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class Downloader {
    lateinit var appContext: Context
    private lateinit var id: String
    private lateinit var eventBridge: EventBridge
    /**
     * Set to true only in the finally block of downloadCountChannelReceiver; allDownloadersDone
     * reads it across all registered instances.
     */
    private var done = false
    private lateinit var eachDownloadReportChannel: Channel<EachDownloadReport>
    private lateinit var downloadCountChannel: Channel<DownloadRequest>
    /**
     * Unlimited capacity means trySend only fails once the channel is closed; runPendingReceiver
     * replaces it with a new channel if a previous run closed it.
     */
    var pendingChannel = Channel<DownloadRequest>(Channel.UNLIMITED) // need to specify type explicitly
    var doneChannel = Channel<DoneDownloadReport>(Channel.UNLIMITED)
    /**
     * Compared with the sizes of failedRequests plus completeRequests in onEachDownloadComplete to
     * decide when every request has been accounted for.
     */
    private var requestCount = 0
    /**
     * Synchronized because the done-report thread adds to these lists while the count receiver
     * thread reads their sizes.
     */
    private val failedRequests = Collections.synchronizedList(mutableListOf<DownloadRequest>())
    private val completeRequests = Collections.synchronizedList(mutableListOf<DownloadRequest>())

    /**
     * Filled by initialize; downloadRoutine swaps the fileDir part of each destination for this
     * path to build the temporary file name.
     */
    var temporaryPath = ""
    /**
     * One permit, so cleanTemporaryDirectory calls from different instances never delete the
     * directory at the same time.
     */
    private val semaphoreCleanTemporary = Semaphore(1)
    var fileDir = ""
    private var responseTimeoutAsMinutes = 0
    private var readTimeoutAsSeconds = 0
    var client = OkHttpClient()
    private val threadStatsTag: Int = 0xd07b0338.toInt()
    private var retryCount = 3
    private var maxConcurrentDownloads = 16
    private lateinit var srcUrlsAsString: Array<String>
    private lateinit var dstFullPaths: Array<String>
    /**
     * Copied from totalSize on each download() call so the companion can sum the totals of all
     * downloaders.
     */
    private var totalBytes = 0L
    /**
     * Changed only by the progress receiver thread; it can go down when a retry report removes a
     * URL's bytes.
     */
    private var downloadedBytes = 0L
    private var totalSize = 0L
    /**
     * Parallel to srcUrlsAsString and dstFullPaths: download() reads index i from each, so all
     * four arrays need at least as many entries as srcUrlsAsString.
     */
    private lateinit var startBytes: LongArray
    private lateinit var endBytes: LongArray
    /**
     * Placeholder of capacity 1; initialize replaces it with a SynchronizedPool sized to
     * maxConcurrentDownloads.
     */
    private var copyStreamBufferPool = Pools.SimplePool<ByteArray>(1)

    companion object {
        // Waited only before retrying after a SocketException or UnknownHostException.
        private const val RETRY_DELAY_WHEN_DISCONNECTED = 5000L // 5 seconds

        // Keyed by a fresh UUID on each download() call and emptied only as a whole, once every
        // registered downloader is done.
        private val downloaders = ConcurrentHashMap<String, Downloader>()

        private fun allDownloadersDone(): Boolean {
            return downloaders.values.all { it.done }
        }

        private fun getDownloaderCount(): Int {
            return downloaders.size
        }

        private fun addDownloader(id: String, downloader: Downloader) {
            downloaders[id] = downloader
        }

        private fun removeAllDownloaders() {
            downloaders.clear()
        }

        private fun getAllDownloadedBytes(): Long {
            return downloaders.values.sumOf { it.downloadedBytes }
        }

        private fun getAllTotalBytes(): Long {
            return downloaders.values.sumOf { it.totalBytes }
        }

        private fun allDownloadersNotFailed(): Boolean {
            return downloaders.values.all { it.failedRequests.isEmpty() }
        }
    }

    /**
     * Starts two platform threads that block in runBlocking; each ends when onEachDownloadComplete
     * closes the channel it reads.
     */
    private fun runProgressReceiver(
        totalSize: Long,
        totalCount: Int,
        eventBridge: EventBridge
    ) {
        Thread {
            runBlocking {
                eachDownloadReportChannelReceiver(totalSize, eventBridge)
            }
        }.apply { start() }

        Thread {
            runBlocking {
                downloadCountChannelReceiver(totalCount)
            }
        }.apply { start() }
    }

    suspend fun eachDownloadReportChannelReceiver(
        totalSize: Long,
        eventBridge: EventBridge
    ) {
        try {
            val updateInterval = 500L
            var elapsedMillis = 0L
            var currentTimeMillis = System.currentTimeMillis()
            // Keyed by URL, so requests sharing a URL share one running byte count.
            val eachDownloadBytesMap = HashMap<String, Long>() // HashMap(srcUrlAsString, newEachDownloadBytes)

            for ((eachDownloadBytes, eachTotalSize, eachSrcUrlAsString, needToRetry, eachDownloadDone) in eachDownloadReportChannel) {
                // update progress
                var newEachDownloadBytes = eachDownloadBytes
                val beforeEachDownloadBytes = eachDownloadBytesMap[eachSrcUrlAsString] ?: 0L
                // A retry report replaces the delta with the negative of the bytes counted so far
                // for that URL, returning it to zero. Example: 300 bytes counted, retry report
                // gives newEachDownloadBytes = -300, downloadedBytes drops by 300 and the map
                // entry becomes 0.
                if (needToRetry) newEachDownloadBytes = -beforeEachDownloadBytes

                val newCurrentTimeMillis = System.currentTimeMillis()
                // elapsedMillis accumulates time between reports and is only reduced by whole
                // intervals below, so it measures time since the last throttled notification.
                elapsedMillis += newCurrentTimeMillis - currentTimeMillis
                currentTimeMillis = newCurrentTimeMillis
                downloadedBytes += newEachDownloadBytes

                val newBytes = beforeEachDownloadBytes + newEachDownloadBytes
                eachDownloadBytesMap[eachSrcUrlAsString] = newBytes
                // update total progress

                if (downloadedBytes > totalSize) {
                    // This means that the downloaded bytes are more than the total size
                    throw DownloaderExcessException("Downloaded bytes exceed total size: $downloadedBytes > $totalSize (url: $eachSrcUrlAsString)")
                }

                val isDownloadCompleted = downloadedBytes == totalSize
                val isEachDownloadDone = eachDownloadDone && !needToRetry
                // Throttles notifications to one per 500 ms of accumulated time.
                val shouldNotifyByProgress = elapsedMillis >= updateInterval

                // notification
                if (isDownloadCompleted) {
                    // Holds the final update until the interval is complete. Example:
                    // elapsedMillis 200 waits 300 ms; when elapsedMillis is already 500 or more
                    // the delay is non-positive and returns at once.
                    delay((updateInterval - elapsedMillis))
                }

                // Notifications combine bytes from every registered downloader; they are skipped
                // after removeAllDownloaders has emptied the map.
                if (shouldNotifyByProgress && getDownloaderCount() > 0) {
                    // progress
                    if (allDownloadersDone()) {
                        ProgressNotifier.notifyCompletion(appContext)
                    } else {
                        ProgressNotifier.notifyOnProgress(
                            appContext,
                            getAllDownloadedBytes(),
                            getAllTotalBytes()
                        )
                    }
                }

                // newBytes is the URL's running total, not the delta; retry reports never count as
                // a finished file.
                if (isEachDownloadDone || isDownloadCompleted || shouldNotifyByProgress) {
                    eventBridge.onProgress(
                        newBytes, eachTotalSize, eachSrcUrlAsString, downloadedBytes, totalSize
                    )
                }

                if (shouldNotifyByProgress) {
                    // Subtracts one interval instead of resetting, so leftover time carries
                    // forward. Example: 730 becomes 230, and min keeps it from going negative.
                    elapsedMillis -= min(elapsedMillis, updateInterval)
                }
            }
        } catch (e: CancellationException) {
            Log.e("Downloader", "Progress receiver is canceled")
        } catch (e: Exception) {
            Log.e("Downloader", "Failed to receive download progress: ${e.message}")
        } finally {
            // Closing here makes later report() trySend calls fail instead of queuing onto a
            // channel nobody reads.
            if (!eachDownloadReportChannel.isClosedForSend) {
                eachDownloadReportChannel.close()
            }
        }
    }

    /**
     * The loop ends when onEachDownloadComplete closes downloadCountChannel after every request is
     * accounted for; only successful requests are sent here.
     */
    suspend fun downloadCountChannelReceiver(totalCount: Int) {
        var downloadedCount = 0
        var isDownloadCompleted = false
        try {
            for (downloadRequest in downloadCountChannel) {
                downloadedCount++
                eventBridge.onEntityDownloadComplete(downloadRequest.dstFullPath, downloadedCount, totalCount)
            }
            Log.w("Downloader", "All downloads complete, downloadedCount: $downloadedCount, requestCount: $requestCount, failedRequests: ${failedRequests.size}, completeRequests: ${completeRequests.size}")

            // With failures the count falls short, e.g. 5 requests with 1 failed gives 4 < 5, and
            // the exception leaves isDownloadCompleted false.
            if (downloadedCount < requestCount) {
                throw DownloaderException("Failed to download all files, downloadedCount: $downloadedCount, requestCount: $requestCount")
            }
            isDownloadCompleted = true
        } catch (e: Exception) {
            Log.e("Downloader", "Failed to receive download count: ${e.message}")
        } finally {
            // Runs whether or not the downloads succeeded, so this instance counts as done even
            // after a failure.
            done = true
            eventBridge.onAllDownloadComplete(isDownloadCompleted)

            // update downloader map
            val allDone = allDownloadersDone()
            Log.w("Downloader", "allDownloadersDone: $allDone")
            // Only the last downloader to finish does this cleanup; the temporary directory is
            // deleted only when no registered downloader has failed requests, and the notification
            // reflects only this instance's result.
            if (allDone && getDownloaderCount() > 0) {
                if (allDownloadersNotFailed()) {
                    cleanTemporaryDirectory()
                }
                removeAllDownloaders()
                if (isDownloadCompleted) {
                    ProgressNotifier.notifyCompletion(appContext)
                } else {
                    ProgressNotifier.notifyFailure(appContext)
                }
            }

            if (!downloadCountChannel.isClosedForSend) {
                downloadCountChannel.close()
            }
            // initialize builds the client with cache(null), so this is null unless client has
            // been replaced.
            val cache = client.cache
            cache?.close()
        }
    }

    /**
     * Requests are processed one after another on a single thread, each awaiting its
     * downloadRoutine before the next is received.
     */
    private fun runPendingReceiver() {
        if (pendingChannel.isClosedForSend) {
            pendingChannel = Channel(Channel.UNLIMITED)
        }
        Thread {
            runBlocking {
                for (request in pendingChannel) {
                    val success = downloadRoutine(request)
                    // Unlimited doneChannel, so trySend succeeds while it is open.
                    doneChannel.trySend(DoneDownloadReport(request, success))
                }
            }
        }.apply { start() }
    }

    /**
     * A retry value above zero means attempts remain; the retry report resets that URL's progress
     * before the next attempt.
     */
    private suspend fun runPendingReceiverOnCommonException(
        request: DownloadRequest,
        retry: Int,
        exception: Exception
    ) {
        if (retry > 0) {
            Log.e("Downloader", "Retrying download: $retry Exception: $exception")
            report(0, 0, request.srcUrlAsString, true, false)
            // Other exceptions are retried immediately without waiting.
            if (exception is SocketException || exception is UnknownHostException) {
                delay(RETRY_DELAY_WHEN_DISCONNECTED)
            }
        } else {
            Log.e("Downloader", "Failed to download file: ${exception.message}")
        }
    }

    /**
     * Attempts run with retry = retryCount down to 1, and retry - 1 is passed on, so the last
     * attempt logs a failure instead of a retry. Example: retryCount 3 passes 2, 1, 0. A
     * retryCount of 0 or less makes no attempt and returns false.
     */
    private suspend fun downloadRoutine(request: DownloadRequest): Boolean {
        for (retry in retryCount downTo 1) {
            val srcUrl = request.srcUrlAsString
            val hash = stringToHex(srcUrl)
            // String.replace swaps every occurrence of fileDir, and the URL hash keeps the
            // temporary name unique per URL, so files with the same name from different URLs do
            // not collide.
            val tmpPath = request.dstFullPath
                .replace(fileDir, temporaryPath)
                .insertHash(hash)
            try {
                downloadFileInBackground(request, tmpPath)
                moveFileToDestination(tmpPath, request.dstFullPath)
                val fileAfterDownload = File(request.dstFullPath)
                // Any exception from the move, or a missing file after it, falls to the handlers
                // below and uses up an attempt.
                if (fileAfterDownload.exists()) {
                    return true
                } else {
                    throw DownloaderException("Failed to move file: ${request.dstFullPath}")
                }
            } catch (e: DownloaderExcessException) {
                // After an excess error the temporary file is deleted so the next attempt starts
                // from an empty file; other errors leave it in place.
                File(tmpPath).delete()
                runPendingReceiverOnCommonException(request, retry - 1, e)
            } catch (e: Exception) {
                runPendingReceiverOnCommonException(request, retry - 1, e)
            }
        }
        return false
    }

    /**
     * onEachDownloadComplete runs on this thread and may close doneChannel, which ends the loop at
     * the next check once the channel is empty.
     */
    private fun runEachDownloadDoneReceiver() {
        if (doneChannel.isClosedForSend) {
            doneChannel = Channel(Channel.UNLIMITED)
        }

        Thread {
            runBlocking {
                while (!doneChannel.isClosedForReceive) {
                    val report = doneChannel.receive()
                    onEachDownloadComplete(report.downloadRequest, report.success)
                }
            }
        }.apply { start() }
    }

    /**
     * Called once per request; successes also feed downloadCountChannel, which drives
     * onEntityDownloadComplete.
     */
    fun onEachDownloadComplete(
        downloadRequest: DownloadRequest,
        success: Boolean
    ) {
        if (success) {
            completeRequests.add(downloadRequest)
            downloadCountChannel.trySend(downloadRequest)
        } else {
            Log.e("Downloader", "Failed to download: ${downloadRequest.srcUrlAsString}")
            failedRequests.add(downloadRequest)
        }

        // Once every request is either complete or failed, closing these three channels ends all
        // receiver loops; pendingChannel is closed separately by the producer thread in
        // download().
        if (requestCount == failedRequests.size + completeRequests.size) {
            Log.w("Downloader", "All downloads complete, closed.")
            eachDownloadReportChannel.close()
            downloadCountChannel.close()
            doneChannel.close()
        }
    }

    /**
     * Must be called before download(), since it assigns the lateinit arrays, channels,
     * eventBridge and appContext that download() and the receivers use.
     */
    fun initialize(
        application: Application,
        args: IInitializeArgs,
        eventBridge: EventBridge
    ) {
        responseTimeoutAsMinutes = args.responseTimeoutAsMinutes
        readTimeoutAsSeconds = args.readTimeoutAsSeconds
        retryCount = args.retryLimit
        maxConcurrentDownloads = args.maxConcurrentDownloads

        totalSize = args.totalSize
        srcUrlsAsString = args.downloadSrcUrls
        dstFullPaths = args.downloadDstPaths
        startBytes = args.startBytes
        endBytes = args.endBytes
        this.eventBridge = eventBridge

        copyStreamBufferPool = Pools.SynchronizedPool(maxConcurrentDownloads)

        appContext = application.applicationContext

        // getExternalFilesDir returns null when shared storage is unavailable, which makes this
        // line throw.
        temporaryPath = appContext.getExternalFilesDir("tmp")!!.absolutePath
        fileDir = appContext.getExternalFilesDir(null).toString()

        val builder = OkHttpClient.Builder()
        // The interceptor sends byte progress through report, so eachDownloadReportChannel must
        // exist before any request runs; it is created just below, still before download() can
        // start.
        client = builder
            .cache(null)
            .addInterceptor(ProgressInterceptor(::report, threadStatsTag))
            .callTimeout(responseTimeoutAsMinutes.toLong(), TimeUnit.MINUTES)
            .readTimeout(readTimeoutAsSeconds.toLong(), TimeUnit.SECONDS)
            .build()

        eachDownloadReportChannel = Channel(Channel.UNLIMITED)
        downloadCountChannel = Channel(Channel.UNLIMITED)
    }

    /**
     * Deletes the whole temporary tree, including temporary files left by failed attempts.
     */
    private fun cleanTemporaryDirectory() {
        semaphoreCleanTemporary.acquireUninterruptibly()
        try {
            val temporaryFile = File(temporaryPath)
            if (temporaryFile.exists()) {
                temporaryFile.deleteRecursively()
            }
        } finally {
            semaphoreCleanTemporary.release()
        }
    }

    @Throws(ParseException::class)
    fun download() {
        val dstFullPathsSize = dstFullPaths.size
        Log.w(
            "Downloader",
            "dstFullPathsSize = $dstFullPathsSize totalSize = $totalSize"
        )

        // Treats the downloader as busy only when a channel still holds unreceived items; an empty
        // open channel does not block a new run.
        if ((!pendingChannel.isEmpty && !pendingChannel.isClosedForReceive) || (!doneChannel.isEmpty && !doneChannel.isClosedForReceive)) {
            Log.w("Downloader", "Download is already in progress")
            Log.w("Downloader", "pendingChannel: ${!pendingChannel.isEmpty && !pendingChannel.isClosedForReceive}, doneChannel: ${!doneChannel.isEmpty && !doneChannel.isClosedForReceive}")
            return
        }

        // initialize
        downloadedBytes = 0
        totalBytes = totalSize
        done = false
        id = UUID.randomUUID().toString()
        // Only the first downloader registered while the map is empty turns on file logging and
        // clears old logs.
        if (getDownloaderCount() == 0) {
            Log.enableFileLogging(appContext)
            Log.clearOldLogs()
        }
        addDownloader(id, this)

        // The receivers start before any request is queued, so nothing is sent before a consumer
        // exists.
        runProgressReceiver(totalSize, srcUrlsAsString.size, eventBridge)
        runPendingReceiver()
        runEachDownloadDoneReceiver()

        // downloadFileInBackground each file
        failedRequests.clear()
        completeRequests.clear()
        requestCount = srcUrlsAsString.size
        Thread {
            for (i in srcUrlsAsString.indices) {
                val srcUrlAsString = srcUrlsAsString[i]
                val dstFullPath = dstFullPaths[i]
                val startByte = startBytes[i]
                val endByte = endBytes[i]
                val downloadRequest = DownloadRequest(srcUrlAsString, dstFullPath, startByte, endByte)
                pendingChannel.trySend(downloadRequest)
            }
            // Closing after the last request lets the pending loop finish once the queue drains.
            pendingChannel.close()
        }.apply { start() }
    }

    /**
     * The trySend result is ignored, so reports sent after the channel closes are dropped.
     */
    fun report(
        addedBytes: Long,
        eachSize: Long,
        eachSrcUrl: String,
        needToRetry: Boolean,
        done: Boolean
    ) {
        eachDownloadReportChannel.trySend(
            EachDownloadReport(
                addedBytes, eachSize, eachSrcUrl, needToRetry, done
            )
        )
    }

    private fun moveFileToDestination(from: String, to: String) {
        val fromFile = File(from)
        val toFile = File(to)
        // Identical paths need no move and are treated as success.
        if (fromFile.absolutePath == toFile.absolutePath) {
            return
        }
        try {
            if (fromFile.exists()) {
                // The existing destination is deleted first because File.renameTo can fail when
                // the target exists.
                if (toFile.exists()) {
                    toFile.delete()
                }
                // make sure parent directory exists
                val parentFile = toFile.parentFile
                    ?: throw DownloaderException("Parent directory is null ($to)")
                if (!parentFile.exists()) {
                    parentFile.mkdirs()
                }
                if (parentFile.exists()) {
                    // renameTo reports failure by returning false, so it is turned into an
                    // exception here.
                    if (!fromFile.renameTo(toFile)) {
                        throw DownloaderException("Failed to move file: $from -> $to")
                    }
                } else {
                    throw DownloaderException("${parentFile.absolutePath}")
                }
            } else {
                throw DownloaderException("File not found: $from")
            }
        } catch (e: Exception) {
            Log.e("Downloader", "Failed to move file: ${e.message}")
            throw e
        }
    }

    private fun stringToHex(input: String): String {
        val algorithm = MessageDigest.getInstance("")
        val inputBytesAsUTF8 = input.toByteArray(Charsets.UTF_8)
        val digest = algorithm.digest(inputBytesAsUTF8)
        // Keeps the first 8 digest bytes, each as two lowercase hex digits, giving 16 characters.
        return digest.take(8).joinToString("") { byte ->
            "%02x".format(byte)
        }
    }

    private fun String.insertHash(hash: String): String {
        val lastDotIndex = lastIndexOf('.')
        val lastSlashIndex = lastIndexOf('/')

        // Only a dot after the last slash counts as an extension. Example: "dir/img.png" with hash
        // "ab" gives "dir/img_ab.png", while "dir.v2/file" gives "dir.v2/file_ab".
        return if (lastDotIndex > lastSlashIndex) {
            // Insert before the dot
            val path = substring(0, lastDotIndex)
            path + "_$hash" + substring(lastDotIndex)
        } else {
            // Append to the end (including path)
            "${this}_$hash"
        }
    }

    private suspend fun downloadFileInBackground(downloadRequest: DownloadRequest, tmpPath: String) {
        // Destructures by component order (source URL, destination skipped, start byte, end byte);
        // the task takes end before start.
        val (src, _, start, end) = downloadRequest

        // Runs the blocking transfer on the IO dispatcher so the pending receiver's runBlocking
        // thread is not the one doing the I/O.
        withContext(Dispatchers.IO) {
            downloadFileInBackgroundTask(end, start, tmpPath, src, this@Downloader)
        }
    }

    fun InputStream.copyStream(out: OutputStream) {
        // Reuses a pooled buffer when one is free, otherwise allocates 64 KiB.
        val buffer: ByteArray = copyStreamBufferPool.acquire() ?: ByteArray(1024 * 64)

        try {
            while (true) {
                val read = read(buffer)
                // Check if the end of stream is reached
                if (read == -1) break
                out.write(buffer, 0, read)
            }
        } catch (e: EOFException) {
            // Handle EOFException specifically
            throw DownloaderException("EOF Exception occurred, likely due to network issues or incomplete data transfer.", e)
        } catch (e: Exception) {
            throw e
        } finally {
            // The buffer goes back to the pool even when copying throws.
            copyStreamBufferPool.release(buffer)
        }
    }
}
