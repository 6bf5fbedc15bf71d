/*
 * Downloads every source listed in one downloader's download info at the same time, saving each
 * into a hashed temporary file and then moving it to its destination. downloadAll starts one
 * coroutine per source index in a supervisor scope tied to the parent job, and the shared
 * semaphore limits how many run at once. Each coroutine runs downloadAndPlaceEntity, which keeps
 * trying until it succeeds or meets an error it cannot retry. Failures go into a shared list, and
 * the first is rethrown once all jobs have joined. downloadAll always cancels the scope on return,
 * so a second call on the same instance fails in ensureActiveScope.
 */
package com.syvetix.bgdownloader

import androidx.core.util.Pools
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * 각각의 다운로더에 대한 다운로드 컨트롤러
 */
class DownloadController(
    parentJob: Job,
    private val args: DownloadService.DownloadServiceArgs,
    private val copyStreamBufferPool: Pools.SynchronizedPool<ByteArray>,
    private val downloadEntitySemaphore: Semaphore
) {

    /**
     * Counts entries successfully moved into place across all coroutines; it is downloadAll's
     * result and the progress numerator given to the event bridge.
     */
    private val downloadedCount = AtomicInteger(0)
    /**
     * SupervisorJob keeps one child's failure from cancelling its siblings, while cancelling
     * parentJob still cancels this scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob(parentJob) + Dispatchers.IO)

    internal suspend fun downloadAll(): Int {
        try {
            // Throws NullPointerException when no downloader is registered under
            // args.downloaderId.
            val downloader = FgsDownloaderContainer.getDownloader(args.downloaderId)!!
            // 다운로드 작업
            val jobs = mutableListOf<Job>()
            // Coroutines on several IO threads add to this list, so each add is synchronized on
            // it.
            val exceptions = mutableListOf<Exception>()
            for (i in downloader.downloadInfo.sources.indices) {
                // Once the scope is cancelled, no more entries are launched, and the thrown
                // exception leaves downloadAll through the finally below.
                ensureActiveScope()
                val job = scope.launch {
                    // The acquire sits before the try, so release runs only after a successful
                    // acquire; the semaphore is shared with other controllers.
                    downloadEntitySemaphore.acquire()
                    try {
                        try {
                            downloadAndPlaceEntity(downloader, i)
                        } catch (e: Exception) {
                            synchronized(exceptions) {
                                // Cancellation exceptions of sibling coroutines are caught and
                                // recorded here too; the exhausted exception is added before
                                // cancelAll, so it comes ahead of the cancellations it triggers.
                                exceptions.add(e)
                            }
                            Log.e("DownloadService", "Unexpected error in download routine: $e")

                            // Only network exhaustion cancels the siblings; any other failure ends
                            // just this entry.
                            when (e) {
                                is FgsDownloaderNetworkExhaustedException -> {
                                    // 네트워크 재시도 실패 시, 모든 코루틴을 취소
                                    cancelAll()
                                }

                                else -> {}
                            }

                        }
                    } finally {
                        downloadEntitySemaphore.release()
                    }
                }
                jobs.add(job)
            }
            // Waits for every job, cancelled ones included, so the exception list is complete
            // before it is checked.
            jobs.joinAll()

            // Only the first recorded failure is rethrown; the others are only logged.
            if (exceptions.isNotEmpty()) throw exceptions.first()

            return downloadedCount.get()
        } finally {
            scope.cancel()
        }
    }

    private suspend fun downloadAndPlaceEntity(downloader: FgsDownloader, index: Int) {
        val src = downloader.downloadInfo.sources[index]
        val dst = downloader.downloadInfo.destinations[index]
        val startByte = downloader.downloadInfo.startBytes[index]
        val endByte = downloader.downloadInfo.endBytes[index]
        val retryCount = AtomicInteger(0)

        // The first 8 MD5 bytes give 16 hex characters, so two ranges of the same source get
        // different temporary names.
        val tmpName = stringToHex("$src?$startByte-$endByte")
        // With filesDir "/files" and temporaryPath "/tmp", the destination "/files/a/b.png"
        // becomes "/tmp/a/b.png" and then "/tmp/a/b_<hash>.png".
        val tmpPath = dst.replace(args.filesDir, args.temporaryPath, ignoreCase = false)
        val tmpPathHashed = insertHash(tmpPath, tmpName)
        val tmpFile = File(tmpPathHashed)

        if (endByte < 0 || startByte < 0) {
            throw FgsDownloaderInvalidRangeException(startByte, endByte, src)
        }

        // 이미 받았던 내용이 있으면 downloadedBytes 값 누적을 위해 처리
        downloader.downloadedSizeWithBase.addAndGet(tmpFile.length())

        // The loop ends only by break after success or by a thrown exception.
        while (true) {
            try {
                ensureActiveScope()

                // Retry 체크
                if (retryCount.get() > 0) {
                    Log.w("DownloadService",
                            "Retrying download for ${tmpFileInfoFormat(src, startByte, endByte, tmpFile, retryCount)}")
                }

                if (LogConfig.detailActive) {
                    Log.d("DownloadService",
                            "Downloading: ${tmpFileInfoFormat(src, startByte, endByte, tmpFile, retryCount)}")
                }

                DownloadTask(args, src, startByte, endByte, tmpFile, copyStreamBufferPool).execute()

                // move
                if (!moveTo(tmpFile, dst)) {
                    // This is caught by the generic Exception branch and retried like any other
                    // failure.
                    throw FgsDownloaderException("Failed to move file")
                }

                // The count goes up only after the move succeeds.
                val downloadedFiles = downloadedCount.addAndGet(1)
                Log.d("DownloadService",
                        "Download completed: $src ($startByte-$endByte), dstFileSize(${
                            File(dst).length()
                        }), try(${retryCount.get()}/${args.retryLimit}), downloader(${args.downloaderId}), downloadedFiles($downloadedFiles/${args.totalCount})")

                // 진행 처리 이벤트 전달
                downloader.eventBridge.onEntityDownloadComplete(src, downloadedFiles, args.totalCount)
                break
            } catch (e: FgsDownloaderBlockedException) {
                Log.e("DownloadService", "Download blocked: $e")
                // A blocked download waits 70 s and loops again without raising retryCount, so it
                // repeats until it succeeds or the scope is cancelled.
                delay(70_000)
            } catch (e: FgsDownloaderInactiveException) {
                Log.e("DownloadService", "Download aborted: $e")
                // These are rethrown so that the generic catch below does not retry them.
                throw e
            } catch (e: FgsDownloaderInvalidRangeException) {
                throw e
            } catch (e: IOException) {
                // Only timeouts and unknown hosts can lead to cancelling every download; other IO
                // errors end only this entry once retries run out.
                when (e) {
                    is SocketTimeoutException, is UnknownHostException -> {
                        Log.e("DownloadService", "Network error: $e")
                        attemptRetryOrThrow(retryCount) {
                            Log.e(
                                "DownloadService",
                                "Network error caused retries exhausted, cancel all downloads on running ${
                                    tmpFileInfoFormat(
                                        src,
                                        startByte,
                                        endByte,
                                        tmpFile,
                                        retryCount
                                    )
                                }"
                            )
                            FgsDownloaderNetworkExhaustedException(
                                retryCount.get(),
                                src,
                                e
                            )
                        }
                    }

                    else -> {
                        Log.e("DownloadService", "IO error: $e")
                        attemptRetryOrThrow(retryCount) {
                            FgsDownloaderException("Download failed after ${retryCount.get()} retries: $e")
                        }
                    }
                }
            } catch (e: CancellationException) {
                Log.e("DownloadService", "Download cancelled: $e")
                // This branch must come before the Exception catch so that cancellation passes
                // through without a retry.
                throw e
            } catch (e: Exception) {
                Log.e("DownloadService", "Download failed: $e")
                attemptRetryOrThrow(retryCount) {
                    FgsDownloaderException("Download failed after ${retryCount.get()} retries: $e")
                }
            }
        }
    }

    private fun tmpFileInfoFormat(
        src: String,
        startByte: Long,
        endByte: Long,
        tmpFile: File,
        retryCount: AtomicInteger
    ): String {
        return "$src ($startByte-$endByte), tmpFileSize(${tmpFile.length()}), try(${retryCount.get()}/${args.retryLimit})"
    }

    private suspend fun attemptRetryOrThrow(
        retryCount: AtomicInteger,
        exceptionProvider: () -> Exception
    ) {
        // With retryLimit 3, failures one and two each wait 10 s, and failure three throws, so
        // there are at most retryLimit attempts in all.
        if (retryCount.incrementAndGet() >= args.retryLimit) {
            throw exceptionProvider()
        }
        delay(10_000)
    }

    private fun ensureActiveScope() {
        // The scope turns inactive after cancelAll, after downloadAll finishes, or when parentJob
        // is cancelled.
        if (!scope.isActive) {
            throw FgsDownloaderInactiveException()
        }
    }

    private fun cancelAll() {
        scope.cancel()
    }

    private fun moveTo(from: File, toPath: String): Boolean {
        val targetFile = File(toPath)

        // The existing destination is deleted first, so the rename never targets an existing file.
        if (targetFile.exists()) {
            val deleted = targetFile.delete()
            if (!deleted) {
                throw FgsDownloaderException("Failed to delete existing file: ${targetFile.absolutePath}")
            }
        }

        // 부모 디렉토리가 없으면 생성
        val parent = targetFile.parentFile
        if (parent == null) {
            throw FgsDownloaderException("Parent directory does not exist for path: $toPath")
        }
        if (!parent.exists()) {
            // The result of mkdirs is ignored because the check below covers it.
            parent.mkdirs() // 중간 경로까지 모두 생성
        }
        // 경로 생성 재확인
        if (!parent.exists()) {
            throw FgsDownloaderException("Failed to create parent directory for path: $toPath")
        }

        // A failed rename returns false; the caller turns this into an exception.
        return from.renameTo(targetFile)
    }

    private fun stringToHex(input: String): String {
        val bytes = MessageDigest.getInstance("MD5")
            .digest(input.toByteArray())

        // Each byte becomes exactly two lowercase hex digits, and negative bytes come out as, for
        // example, "ff".
        return bytes.take(8).joinToString("") { byte ->
            "%02x".format(byte) // 바이트를 2자리 16진수로 변환
        }
    }

    private fun insertHash(path: String, hash: String): String {
        val dotIndex = path.lastIndexOf('.')
        val slashIndex = path.lastIndexOf('/')

        // "/tmp/a.b/file" has its last dot before its last slash, so it gets
        // "/tmp/a.b/file_<hash>", and a path with no dot also takes this else branch.
        return if (dotIndex > slashIndex) { // 디렉토리 경로 내 '.' 필터링 처리
            val base = path.substring(0, dotIndex)
            val extension = path.substring(dotIndex)
            "${base}_$hash$extension"
        } else {
            "${path}_$hash"
        }
    }
}
