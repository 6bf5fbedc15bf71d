/*
 * Describes one download: a source URL string, a destination path and a byte range.
 */
package com.syvetix.bgdownloader

data class DownloadRequest(
    val srcUrlAsString: String,
    val dstFullPath: String,
    //range bytes
    val startByte: Long,
    val endByte: Long
)
