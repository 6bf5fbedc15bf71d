/*
 * Holds one download's progress figures, source URL, retry flag and completion flag.
 */
package com.syvetix.bgdownloader

data class EachDownloadReport (val eachDownloadedBytes: Long, val eachSize: Long, val eachSrcUrl: String,
                               val needToRetry: Boolean, val done: Boolean)
