/*
 * Delegates to downloadCountChannelReceiver with totalCount, suspending until it returns.
 */
package com.syvetix.bgdownloader

internal suspend fun Downloader.receiveProgressCount(
    totalCount: Int
) {
    downloadCountChannelReceiver(totalCount)
}
