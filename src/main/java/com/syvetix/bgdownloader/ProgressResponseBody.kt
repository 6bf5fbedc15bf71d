/*
 * Wraps a response body so each read passes its byte count, the announced length and the request
 * URL to a callback. At end of stream it checks that the bytes received match that length. Length
 * and type come from the wrapped body, and closing closes it too.
 */
package com.syvetix.bgdownloader

import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import java.io.IOException

class ProgressResponseBody(private val response: Response,
                           private val progressCallback: (Long, Long, String, Boolean, Boolean) -> Unit) :
    ResponseBody() {
    override fun contentLength(): Long = response.body!!.contentLength()

    override fun contentType(): MediaType? = response.body!!.contentType()

    override fun source(): BufferedSource {
        return object : ForwardingSource(response.body!!.source()) {
            /**
             * Running total for this source object; each call to source() starts a new one at
             * zero.
             */
            var totalBytesRead: Long = 0
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                val isEnd = bytesRead == -1L
                val contentLength = contentLength()
                // The end-of-stream -1 must not lower the total: reads of 600 and 400 give 1000,
                // and the final -1 adds 0.
                val bytesReadToReport = if(isEnd) 0
                else bytesRead
                totalBytesRead += bytesReadToReport
                // Checked only at end of stream, where a mismatch makes the read throw instead of
                // returning -1. An unknown length (-1) can't be checked.
                val isComplete = contentLength == -1L || totalBytesRead == contentLength
                if (isEnd.not())
                    // Reports this read's bytes, not the running total; both flags are always
                    // false here.
                    progressCallback(bytesReadToReport, contentLength, response.request.url.toString(), false, false)
                else{
                    // Stream ended before the announced length was reached
                    if (!isComplete)
                        throw IOException("Failed to download: ${response.request.url} - $totalBytesRead / $contentLength bytes")
                    else{
                        Log.d("Downloader", "Download complete: ${response.request.url} - $totalBytesRead / $contentLength bytes")
                    }
                }
                return bytesRead

            }

        }.buffer()
    }

    override fun close() {
        response.body!!.close()
        super.close()
    }
}
