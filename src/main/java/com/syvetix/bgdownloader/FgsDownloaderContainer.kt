/*
 * Process-wide registry of downloaders keyed by id. It lets code find a downloader by id and
 * report totals summed over every registered one.
 */
package com.syvetix.bgdownloader

internal object FgsDownloaderContainer {
    private val downloaders: MutableMap<String, FgsDownloader> = mutableMapOf()

    internal fun getDownloader(key: String) = downloaders[key]

    internal fun addDownloader(downloader: FgsDownloader) {
        downloaders[downloader.id] = downloader
    }

    internal fun removeDownloader(key: String) {
        downloaders.remove(key)
    }

    /**
     * Adds the URL counts, so jobs with 2 and 3 URLs give 5.
     */
    internal fun totalCount() = downloaders.values.sumBy { it.totalCount }

    internal fun totalSize() = downloaders.values.sumOf { it.totalSize }

    internal fun downloadedSize() = downloaders.values.sumOf { it.downloadedSizeWithBase.get() }
}
