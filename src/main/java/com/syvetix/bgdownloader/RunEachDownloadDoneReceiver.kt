/*
 * Forwards each done report to onEachDownloadComplete until doneChannel closes.
 */
package com.syvetix.bgdownloader

private suspend fun Downloader.runEachDownloadDoneReceiver() {
    for (report in doneChannel) {
        onEachDownloadComplete(report.downloadRequest, report.success)
    }
}
