/*
 * Launches one coroutine per pending request, sharing one semaphore so at most
 * maxConcurrentDownloads run at once.
 */
package com.syvetix.bgdownloader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal suspend fun Downloader.receivePendingRequests(scope: CoroutineScope) {
    val semaphore = Semaphore(this@receivePendingRequests.maxConcurrentDownloads)

    val jobs = mutableListOf<Job>()

    for (downloadInfo in pendingChannel) {
        scope.launch {
            runPendingJob(semaphore, downloadInfo)
        }.let { job ->
            jobs.add(job)
        }
    }

    // Joining starts only after pendingChannel closes, then waits for every launched job.
    jobs.forEach { job ->
        job.join()
    }
}
