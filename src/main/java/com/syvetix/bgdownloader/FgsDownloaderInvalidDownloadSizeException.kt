/*
 * Reports a tmp file length differing from the expected one, and DownloadTask throws it when a
 * chunk's file doesn't match its range.
 */
package com.syvetix.bgdownloader

class FgsDownloaderInvalidDownloadSizeException(
    expectedSize: Long,
    actualSize: Long,
    src: String,
) : FgsDownloaderException(
    "Invalid download size - expected: $expectedSize, actual: $actualSize for $src"
)
