/*
 * Fetches a URL synchronously with the downloader's OkHttp client and streams the body into the
 * matching path under the temporary directory. It throws DownloaderException on a non-success
 * status, a missing body, or a written size differing from the reported content length, and calls
 * report only after a full, size-checked write.
 */
package com.syvetix.bgdownloader

import java.io.File
import java.io.FileOutputStream
import okhttp3.Request

private fun Downloader.downloadFileInBackground(srcUrlAsString: String, dstFullPath : String)
{
    val request = Request.Builder()
        .url(srcUrlAsString)
        .build()

    // execute() blocks the calling thread until the response headers arrive.
    val response = client.newCall(request).execute()

    // the file is saved under the temporary directory:
    // the fileDir part of dstFullPath is replaced with temporaryPath
    val dstFile = File( dstFullPath.replace(fileDir, temporaryPath))

    // When parentFile is null the comparison is not false, so nothing is created.
    if (dstFile.parentFile?.exists() == false) {
        dstFile.parentFile?.mkdirs()
    }

    // use closes the response and its body on every exit, including the throws below.
    response.use {

        if (!response.isSuccessful || response.body == null) {
            throw DownloaderException("Failed to download file: ${response.message}")
        }


        response.body!!.run {
            byteStream().use { inputStream ->
                Log.d("Downloader","Saving file: ${dstFile.absolutePath} ContentLength: ${contentLength()}")
                FileOutputStream(dstFile).use { outputStream ->
                    inputStream.copyStream(outputStream)
                    outputStream.flush()
                }
            }
            val fileSize = dstFile.length()
            val contentLength = contentLength()
            val progress = fileSize - contentLength

            // contentLength() is -1 when the server sends no length, so such a body, e.g. 1024
            // bytes written against -1, fails here.
            if (fileSize != contentLength) {
                throw DownloaderException("File size mismatch: url($srcUrlAsString) path(${dstFile.absolutePath}) fileSize($fileSize) contentLength($contentLength)")
            }

            Log.d("Downloader","Download complete: url($srcUrlAsString) path(${dstFile.absolutePath}) fileSize($fileSize) contentLength($contentLength)")
            report(progress,fileSize,srcUrlAsString,false,true)
        }
    }
}
