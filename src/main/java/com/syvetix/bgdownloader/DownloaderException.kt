package com.syvetix.bgdownloader

/**
 * Custom exception class for Downloader-related errors.
 *
 * @param message The detail message for this exception.
 */
class DownloaderException(message: String) : Exception(message)
