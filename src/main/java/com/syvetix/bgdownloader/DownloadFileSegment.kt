/*
 * Downloads one byte range of a URL into a temporary file, resuming from what the file already
 * holds. Existing bytes are reported first. A file that is already full returns early, and one
 * larger than the range throws. Otherwise only the missing bytes are requested with a Range header
 * and appended to the file. Completion is reported only when the final length equals the prior
 * length plus the response's Content-Length.
 */
package com.syvetix.bgdownloader

import java.io.File
import java.io.FileOutputStream
import okhttp3.Request

internal fun Downloader.downloadFileSegment(
    endByte: Long,
    startByte: Long,
    tmpPath: String,
    srcUrlAsString: String
) {
    // 1. 申請してダウンロードする大きさ
    val expectedDownloadSize = endByte - startByte + 1

    // 2. 既出の一時ファイルがある場合は、その大きさを取得する
    val tmpFile = File(tmpPath)
    // A missing file counts as 0, so the whole range is requested.
    var tmpFileLength = if (tmpFile.exists()) tmpFile.length() else 0L

    // 4. 一時ファイルの大きさが想定より大きい場合はエラー
    if (tmpFileLength > expectedDownloadSize) {
        throw DownloaderExcessException(
            "url($srcUrlAsString) path(${tmpFile.absolutePath}) tmpFileLength($tmpFileLength) expectedDownloadSize($expectedDownloadSize)"
        )
    }

    // 5. 一時ファイルがあるなら、既にダウンロードした進捗を報告
    if (tmpFileLength > 0)
    {
        val isComplete = tmpFileLength == expectedDownloadSize
        report(
            tmpFileLength,
            tmpFileLength,
            srcUrlAsString,
            false,
            isComplete
        )

        // 6. 既に満杯ならば終了
        if (isComplete) return
    }

    // 7. ダウンロードを再開する開始位置を算出
    val temporalRequestStartByte = startByte + tmpFileLength

    // 8. ファイルのダウンロードを開始
    val request = Request.Builder()
        .url(srcUrlAsString)
        .addHeader("Range", "bytes=$temporalRequestStartByte-$endByte")
        .build()

    // execute() blocks the calling thread until headers arrive.
    val response = client.newCall(request).execute()
    val parentDir = tmpFile.parentFile
    // Missing parent directories must exist before FileOutputStream can create the file.
    if (parentDir != null && !parentDir.exists()) {
        parentDir.mkdirs()
    }
    response.use {
        if (!it.isSuccessful || it.body == null) {
            throw DownloaderException("Failed to download file: ${it.message}")
        }

        // Append mode keeps earlier bytes in place, so new data lands right after them, matching
        // the Range start.
        it.body!!.byteStream().use { input ->
            FileOutputStream(tmpFile, true).use { output ->
                copyStream(input, output)
                output.flush()
            }
        }

        // 9. ファイルのサイズが既存の大きさとContent-Lengthの和に合致していれば完了報告
        if (tmpFile.length() == tmpFileLength + it.body!!.contentLength()) {
            Log.d("Downloader", "Download complete: url($srcUrlAsString) path(${tmpFile.absolutePath.replace(appContext.getExternalFilesDir(null)!!.absolutePath, "")}) size(${tmpFile.length()}/${it.body!!.contentLength()})")
            report(
                tmpFile.length() - tmpFileLength - it.body!!.contentLength(),
                tmpFile.length(),
                srcUrlAsString,
                false,
                true
            )
        } else {
            // The partial file is not deleted here, so a later call resumes from its current
            // length.
            throw DownloaderException("File size mismatch: url($srcUrlAsString) path(${tmpFile.absolutePath}) fileSize(${tmpFile.length()}) contentLength(${it.body!!.contentLength()})")
        }
    }
}
