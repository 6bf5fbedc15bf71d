/*
 * Launches one coroutine per pending request in the caller's scope, with a semaphore capping
 * concurrent download routines, and posts each outcome to doneChannel.
 */
package com.syvetix.bgdownloader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

private suspend fun CoroutineScope.runPendingReceiver(downloader : Downloader) {

    val semaphore = Semaphore(downloader.maxConcurrentDownloads)
    val jobs = mutableListOf<Job>()

    // The loop ends only when pendingChannel is closed; the joins below then wait for every
    // launched download.
    for (request in downloader.pendingChannel) {

        val job = launch {
            semaphore.acquire()

            var success = false
            try {
                success = downloader.runPendingReceiverDownloadRoutine(request)
            }
            catch (e: Throwable) {
                // The failure report goes out before rethrowing; trySend drops it if doneChannel
                // cannot accept it.
                semaphore.release()
                downloader.doneChannel.trySend(  DoneDownloadReport(request,false))
                throw e
            }

            semaphore.release()

            downloader.doneChannel.trySend( DoneDownloadReport(request,success) )
        }

        jobs.add(job)
    }

    for (job in jobs) {
        job.join()
    }

}
