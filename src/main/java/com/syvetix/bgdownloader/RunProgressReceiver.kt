/*
 * Delegates unchanged to eachDownloadReportChannelReceiver with totalSize and eventBridge.
 */
package com.syvetix.bgdownloader

private suspend fun Downloader.runProgressReceiver(
    totalSize: Long,
    eventBridge: EventBridge
) {
    eachDownloadReportChannelReceiver(totalSize, eventBridge)
}
