/*
 * Forwards each done report to onEachDownloadComplete until doneChannel closes.
 */
package com.syvetix.bgdownloader

internal suspend fun Downloader.receiveDoneReports() {
    for (doneDownloadReport in doneChannel) {
        onEachDownloadComplete(doneDownloadReport.downloadRequest, doneDownloadReport.success)
    }
}
