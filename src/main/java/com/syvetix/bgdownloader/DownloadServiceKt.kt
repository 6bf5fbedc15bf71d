@file:JvmName("DownloadServiceKt")

package com.syvetix.bgdownloader

/**
 * With the file's JvmName, Java reads this as DownloadServiceKt.NOTIFICATION_INTERVAL.
 */
const val NOTIFICATION_INTERVAL = 500L
