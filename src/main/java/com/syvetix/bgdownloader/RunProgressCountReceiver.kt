/*
 * Delegates unchanged to downloadCountChannelReceiver, passing totalCount through.
 */
package com.syvetix.bgdownloader

private suspend fun Downloader.runProgressCountReceiver(totalCount: Int) {
    downloadCountChannelReceiver(totalCount)
}
