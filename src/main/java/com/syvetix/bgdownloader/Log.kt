package com.syvetix.bgdownloader

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore

object Log {

    private const val LOG_DAYS_CUTOFF = 60 // Number of days to keep logs

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    // ASCII digits, which removeOldestLog's pattern matches
    private val dateFormatFilename = SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT)

    lateinit var dir: File
    lateinit var filename: String

    /**
     * Separate semaphores are needed because removeOldestLog runs while the write permit is held;
     * a single one-permit semaphore would deadlock on the retry path.
     */
    internal val semaphoreRemoveOldestLog = Semaphore(1)
    internal val semaphoreWriteLog = Semaphore(1)

    /**
     * File logging is on only after enableFileLogging has set both fields.
     */
    internal fun getFileEnabled() = this::dir.isInitialized && this::filename.isInitialized

    internal fun timestamp(): String {
        val timestamp = System.currentTimeMillis()
        val time = dateFormat.format(Date(timestamp))
        return "[$time]"
    }
    private fun timestampFilename(): String {
        val timestamp = System.currentTimeMillis()
        return dateFormatFilename.format(Date(timestamp))
    }

    private fun appendLog(tag: String, message: String, type: String) {
        // Each call starts its own coroutine, so callers never block on disk I/O.
        CoroutineScope(Dispatchers.IO).launch {     // launch coroutine to write log in IO thread
            semaphoreWriteLog.acquire()
            try {
                val logMessage = "${type}/${tag}: $message"

                // Returning here still runs the finally block, so the write permit is released.
                if (!getFileEnabled()) return@launch // Logging is not enabled, skip writing to file
                // On IOException the oldest log is deleted and the write retried, until it
                // succeeds or nothing can be deleted, in which case the line is dropped.
                while (true) {
                    try {
                        if (dir.parentFile?.exists() == false) {
                            // If the parent directory does not exist, create it
                            dir.parentFile?.mkdirs()
                        }
                        File(dir, filename).appendText("${timestamp()} $logMessage\n")
                        break
                    } catch (e: IOException) {
                        val success = removeOldestLog()
                        if (!success) {
                            // If we can't write the log file and there are no old logs to remove, drop the line
                            break
                        }
                        // If we successfully removed an old log, try writing the log again
                    }
                }


            } finally {
                semaphoreWriteLog.release()
            }

        }

    }

    /**
     * Shares the log file through a chooser or does nothing if logging was not enabled with [Log.enableFileLogging].
     */
    fun exportLog(activity: Activity) {
        if (!getFileEnabled()) {
            android.util.Log.w("Log", "Log file is not enabled")
            return
        }

        val logFile = File(dir, filename)

        // If the log file does not exist, show a message and return
        if (!logFile.exists()) {
            android.util.Log.w("Log", "Log file does not exist")
            return
        }

        // Create a content URI from the file
        val contentUri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.logprovider",
            logFile)

        // Create an intent to share the file
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, contentUri)
            type = "text/plain"
        }

        // Start the share intent
        activity.startActivity(Intent.createChooser(shareIntent, "Share log file"))
    }

    /**
     * Clears logs older than LOG_DAYS_CUTOFF days.
     */
    @Throws(ParseException::class)
    fun clearOldLogs() {
        if (!getFileEnabled()) {
            android.util.Log.w("Log", "Log file is not enabled")
            return
        }

        val files = dir.listFiles() ?: run {
            android.util.Log.w("Log", "Log directory does not exist")
            return
        }

        // 60 * 24 * 60 * 60 = 5,184,000 as Int, and multiplying by 1000L gives 5,184,000,000 ms as
        // a Long, which is beyond the Int range.
        val cutoffTime = System.currentTimeMillis() - LOG_DAYS_CUTOFF * 24 * 60 * 60 * 1000L // cutoff in milliseconds

        files.forEach { file ->
            val timestampString = file.name
                .substringAfterLast('_')
                .substring(0, 14) // Extract the timestamp part from filename
            val fileTimestamp = dateFormatFilename.parse(timestampString)
            if (fileTimestamp!!.time < cutoffTime) {
                file.delete() // Delete files older than the cutoff
            }
        }
    }

    // deletes the oldest log file unless it is the current log file,
    // returns true if a log file was deleted, false otherwise
    internal fun removeOldestLog(): Boolean {
        // This function is not suspend, so it blocks the calling thread until the permit is free.
        runBlocking {
            semaphoreRemoveOldestLog.acquire()
        }
        try {
            if (!getFileEnabled()) {
                android.util.Log.w("Log", "Logging is not enabled")
                return false
            }

            val files = dir.listFiles()?.toList() ?: return false

            val logFiles = files
                .filter {
                    it.name.matches(Regex("bg_downloader_log_\\d{14}\\.txt"))
                }
                .takeIf {
                    it.isNotEmpty()
                }

            if (logFiles == null) {
                android.util.Log.w("Log", "No log files to remove")
                return false // No log files to remove
            }

            val oldestFile = logFiles
                .minByOrNull {
                    // Names whose timestamp fails to parse rank as Long.MAX_VALUE and are chosen
                    // last.
                    Regex("bg_downloader_log_(\\d{14})\\.txt")
                        .find(it.name)?.groupValues?.get(1)
                        ?.let { timestamp ->
                            dateFormatFilename.parse(timestamp)?.time ?: Long.MAX_VALUE
                        } ?: Long.MAX_VALUE
                }

            // If the current file is the oldest, nothing is deleted even when other logs exist.
            if (oldestFile == null || oldestFile.name == filename) {
                return false // If the oldest file is the current log file, do not remove it
            }

            return oldestFile.delete() // Delete the oldest file

        } finally {
            semaphoreRemoveOldestLog.release()
        }
    }

    fun enableFileLogging(context: Context) {
        // The first filename is kept, so repeated calls keep writing to one file per process.
        if (getFileEnabled()) return // Logging is already enabled
        dir = context.getExternalFilesDir("bg-downloader")!!
        filename = "bg_downloader_log_${timestampFilename()}.txt"
    }

    /**
     * Unlike w and e, this writes only to the file, not to logcat.
     */
    fun d(tag: String, message: String) {
        appendLog(tag, message, "D")
    }

    fun w(tag: String, message: String) {
        android.util.Log.w(tag, message)
        appendLog(tag, message, "W")
    }

    fun e(tag: String, message: String) {
        android.util.Log.e(tag, message)
        appendLog(tag, message, "E")
    }
}
