/*
 * Runs one download while holding a permit from the shared semaphore.
 */
package com.syvetix.bgdownloader

import kotlinx.coroutines.sync.Semaphore

internal suspend fun Downloader.runPendingJob(
    semaphore: Semaphore,
    downloadInfo: DownloadRequest
) {
    semaphore.acquire()
    var isSuccess = false
    try {
        isSuccess = downloadRoutine(downloadInfo)
    } finally {
        // Runs even when downloadRoutine throws, freeing the permit and reporting isSuccess as
        // false.
        semaphore.release()
        doneChannel.trySend(DoneDownloadReport(downloadInfo, isSuccess))
    }
}
