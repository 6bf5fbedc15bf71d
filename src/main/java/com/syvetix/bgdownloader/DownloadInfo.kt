/*
 * Holds four mutable lists of sources, destinations, start bytes and end bytes, each empty by
 * default.
 */
package com.syvetix.bgdownloader

data class DownloadInfo(
    val sources: MutableList<String> = mutableListOf(),
    val destinations: MutableList<String> = mutableListOf(),
    val startBytes: MutableList<Long> = mutableListOf(),
    val endBytes: MutableList<Long> = mutableListOf(),
)
