/*
 * Delegates progress handling for totalSize bytes to eachDownloadReportChannelReceiver.
 */
package com.syvetix.bgdownloader

internal suspend fun Downloader.receiveProgress(
    totalSize: Long,
    eventBridge: EventBridge
) {
    this.eachDownloadReportChannelReceiver(totalSize, eventBridge)
}
