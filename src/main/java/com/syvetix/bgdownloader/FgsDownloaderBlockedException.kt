/*
 * Signals a server-side block, with the request's URL and byte range in its message.
 */
package com.syvetix.bgdownloader

class FgsDownloaderBlockedException(reqInfo: String) : FgsDownloaderException("Access blocked by server: $reqInfo")
