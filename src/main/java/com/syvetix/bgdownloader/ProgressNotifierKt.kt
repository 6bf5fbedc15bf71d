package com.syvetix.bgdownloader

internal const val TAG = "ProgressNotifier"
/**
 * Changing this id creates a separate channel on installed devices.
 */
const val CHANNEL_ID = "download-progress-notifier"
/**
 * Progress, completion and failure all share this id.
 */
const val NOTIFICATION_ID = 21443
const val ICON_RESOURCE_TYPE = "drawable"
