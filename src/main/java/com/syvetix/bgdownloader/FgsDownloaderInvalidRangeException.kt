/*
 * Reports an invalid byte range for a source URL, with both bounds in its message.
 */
package com.syvetix.bgdownloader

class FgsDownloaderInvalidRangeException(
    startByte: Long,
    endByte: Long,
    src: String,
) : FgsDownloaderException("Invalid byte range - $startByte-$endByte for $src")
