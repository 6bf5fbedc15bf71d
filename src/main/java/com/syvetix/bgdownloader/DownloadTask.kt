/*
 * Downloads one inclusive byte range of a URL into a temporary file, resuming after whatever bytes
 * that file already holds. execute looks up the shared downloader by id, sends a Range request
 * through its HTTP client, turns the asynchronous call into a suspending one, and appends the body
 * through copyStream using buffers borrowed from a shared pool. Each copied block is added to this
 * chunk's running count and to the downloader's shared atomic total, then reported through its
 * event bridge. A tmp file whose final length doesn't match the range is deleted, and its length
 * is taken back out of that total before a size exception is thrown.
 */
package com.syvetix.bgdownloader

import androidx.core.util.Pools
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import okhttp3.Response

/**
 * startByte and endByte are inclusive byte indexes of the chunk, and tmpFile may already hold a
 * prefix of that range from an earlier attempt.
 */
internal class DownloadTask(
    private val args: DownloadService.DownloadServiceArgs,
    val src: String,
    private val startByte: Long,
    private val endByte: Long,
    private val tmpFile: File,
    private val copyStreamBufferPool: Pools.SynchronizedPool<ByteArray>,
) {
    internal suspend fun execute() {
        // Throws NullPointerException if no downloader is registered under args.downloaderId.
        val downloader = FgsDownloaderContainer.getDownloader(args.downloaderId)!!

        val existingLength = if (tmpFile.exists()) tmpFile.length() else 0L
        // This snapshot of the shared total is taken before any new bytes arrive and is used only
        // by the fast path's progress report.
        val downloadedSize = downloader.downloadedSizeWithBase.get()
        var eachDownloadedWithBase = existingLength
        // Resume example: with range 1000-1999 and a 300-byte tmp file, actualStartByte is 1300,
        // so the request asks for bytes=1300-1999 and the per-chunk count starts at 300.
        val actualStartByte = startByte + existingLength
        val reqInfo = "$src $actualStartByte-$endByte"

        // 기대 청크 길이 = endByte - startByte + 1 (바이트 길이; endByte는 inclusive 인덱스).
        val chunkSize = endByte - startByte + 1L
        // Example for range 1000-1999: a 1000-byte tmp file gives actualStartByte 2000 > 1999 and
        // succeeds with no request, while a 1200-byte one fails the length check and is deleted.
        if (actualStartByte > endByte) {
            // tmp == 기대 길이 → 진행률만 알리고 성공 처리. 어긋나면 손상된 tmp를 삭제한다.
            if (existingLength != chunkSize) {
                deleteInvalidTmpFile(downloader, "retry-fast-path")
                throw FgsDownloaderInvalidDownloadSizeException(chunkSize, existingLength, src)
            }
            downloader.eventBridge.onProgress(existingLength, existingLength, src, downloadedSize, downloader.totalSize)
            return
        }

        val request = Request.Builder()
            .url(src)
            .addHeader("Range", "bytes=$actualStartByte-$endByte")
            .build()

        val httpClient = downloader.httpClient
        val call = httpClient.newCall(request)

        // 코루틴 취소 시 HTTP 호출도 즉시 취소
        val response = suspendCancellableCoroutine<Response> { continuation ->
            continuation.invokeOnCancellation {
                Log.e("DownloadTask", "Coroutine cancelled, cancelling HTTP call for $reqInfo")
                call.cancel()
            }
            call.enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: okhttp3.Call, response: Response) {
                    continuation.resume(response) { _ ->
                        response.close()  // 취소 시 연결 해제
                    }
                }
            })
        }

        // !!! response is must be closed !!!
        // - http body를 소비하거나 닫아야만 해당 커넥션이 ConnectionPool에 다시 들어갈 수 있음(= 아래 unsuccessful 처리에서 close 하는 이유!)
        if (!response.isSuccessful) {
            response.close()
            // Status 567 gets its own exception type, and every other unsuccessful code gets the
            // generic one with the message and code.
            if (response.code == 567) {
                throw FgsDownloaderBlockedException(reqInfo)
            }
            throw FgsDownloaderException("Failed to download file: $reqInfo, ${response.message}, code: ${response.code}")
        }

        val parentDir = tmpFile.parentFile
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs()
        }

        // 다운로드 완료 시 tmpFile의 예상 크기
        val expectedFileSize = endByte - actualStartByte + 1 + existingLength
        // use closes the response on every path, including when the size check below throws.
        response.use {
            val body = it.body ?: throw FgsDownloaderException("Response body is null for URL: $reqInfo")
            // The file stream is opened in append mode, so new bytes land after the existing
            // prefix.
            body.byteStream().use { ins ->
                FileOutputStream(tmpFile, true).use { fileOut ->
                    copyStream(ins, fileOut) { size ->
                        // 루프마다 현재 바이트 수를 누적해서 전달
                        eachDownloadedWithBase += size
                        // The counter is shared with the downloader's other tasks, so the value
                        // passed on is the total across all of them.
                        val currentDownloadSize = downloader.downloadedSizeWithBase.addAndGet(size.toLong())
                        downloader.eventBridge.onProgress(
                            eachDownloadedWithBase,
                            expectedFileSize, // 현재 entity의 전체 파일 크기
                            src,
                            currentDownloadSize,
                            downloader.totalSize
                        )
                    }
                }
            }

            // 크기가 어긋나면 손상된 tmp를 삭제한다.
            val actualTmpFileSize = tmpFile.length()
            // A body that ended early and one that ran longer than the range both fail here.
            if (actualTmpFileSize != expectedFileSize) {
                deleteInvalidTmpFile(downloader, "post-download")
                throw FgsDownloaderInvalidDownloadSizeException(expectedFileSize, actualTmpFileSize, src)
            }
        }
    }

    /**
     * 손상/엄격 검증 실패 tmpFile 삭제.
     *
     * 삭제된 크기를 downloadedSizeWithBase에서 빼 엔트리의 기여분을 되돌린다(파일 삭제 == 기여분 철회).
     * 삭제에 성공한 경우에만 뺀다.
     */
    private fun deleteInvalidTmpFile(downloader: FgsDownloader, phase: String) {
        // The length is read before the deletion, since a deleted file reports length 0.
        val actualTmpFileSize = tmpFile.length()
        if (tmpFile.delete()) {
            // The subtraction happens only on a successful delete, so the shared total still
            // counts bytes that stay on disk.
            downloader.downloadedSizeWithBase.addAndGet(-actualTmpFileSize)
        } else {
            Log.e(
                "DownloadTask",
                "Failed to delete invalid tmpFile [$phase]: ${tmpFile.absolutePath}, size=$actualTmpFileSize"
            )
        }
    }

    private suspend fun copyStream(input: InputStream, output: OutputStream, onProgress: ((Int) -> Unit)? = null): Long {
        val bufferSize = 1024 * 64
        // 풀에 버퍼가 없으면 새로 만들고, 풀에서 받은 버퍼만 반환한다
        val pooledBuffer = copyStreamBufferPool.acquire()
        // When the pool is empty, a fresh 64 KiB array is used instead.
        val buffer = pooledBuffer ?: ByteArray(bufferSize)
        var bytesCopied: Long = 0

        try {
            var bytes = input.read(buffer)
            while (bytes >= 0) {
                // Cancellation is checked once per block, after each read and before the bytes are
                // written.
                currentCoroutineContext().ensureActive()  // 취소 시 즉시 종료

                output.write(buffer, 0, bytes)
                bytesCopied += bytes

                onProgress?.invoke(bytes)

                bytes = input.read(buffer)
            }
        } catch (e: EOFException) {
            // Only EOFException is wrapped, and other IOExceptions from read or write propagate
            // unchanged.
            throw FgsDownloaderException(
                "EOF Exception occurred, likely due to network issues or incomplete data transfer.",
                e
            )
        } finally {
            // Only arrays taken from the pool go back into it, so fallback arrays never enter the
            // pool.
            if (pooledBuffer != null) {
                copyStreamBufferPool.release(buffer)
            }
        }

        return bytesCopied
    }
}
