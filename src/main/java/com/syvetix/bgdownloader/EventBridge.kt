package com.syvetix.bgdownloader

/**
 * @property eachFileDownloadedBytes tmp 파일의 다운로드된 바이트 수
 * @property eachFileSize 단일 엔티티의 다운로드 완료 시 예상 파일 크기 (기존 tmp 길이 포함). 완료된 tmp와 비교용.
 * @property totalDownloadedBytes 모든 다운로드의 바이트 수
 * @property totalFilesSize 모든 다운로드의 파일 크기
 */
interface EventBridge {
    /**
     * totalDownloadedBytes can go down between calls when an invalid tmp file is deleted.
     */
    fun onProgress(eachFileDownloadedBytes: Long, eachFileSize: Long, eachSrcUrl: String, totalDownloadedBytes: Long, totalFilesSize: Long)
    fun onEntityDownloadComplete(downloadedPath: String, downloadedCount: Int, totalCount: Int)
    fun onAllDownloadComplete(success: Boolean)
}
