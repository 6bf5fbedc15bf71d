/*
 * Open base exception carrying a message and, optionally, a cause.
 */
package com.syvetix.bgdownloader

open class FgsDownloaderException : Exception {
    constructor(message: String) : super(message) {}
    constructor(message: String, cause: Throwable) : super(message, cause) {}
}
