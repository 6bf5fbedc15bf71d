/*
 * Pairs a finished download request with whether it succeeded.
 */
package com.syvetix.bgdownloader

data class DoneDownloadReport(val downloadRequest: DownloadRequest, val success: Boolean)
