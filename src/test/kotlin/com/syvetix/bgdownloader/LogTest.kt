/*
 * Checks the downloader's Log. Lines written through w and d end up in the current log file, and
 * old files are removed by age or one at a time. A failed write crashes no thread, and exportLog
 * shares the current file through a content URI. Log's directory and file name belong to the whole
 * process, so the constructor points Log.dir at this run's external storage before any test
 * writes.
 */
package com.syvetix.bgdownloader

import android.content.Intent
import android.net.Uri
import com.syvetix.host.AndroidHost
import com.syvetix.host.HostRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class LogTest {
    private val host = AndroidHost()
    private val activity = host.run { grantManifestPermissions(); launch(null) }

    init {
        Log.enableFileLogging(activity)
        // the log's state is the process's: point it at this run's storage
        Log.dir = activity.getExternalFilesDir("bg-downloader")!!
    }

    /**
     * Names a file with the timestamp from daysAgo days back, at 86,400,000 ms per day, and writes
     * to it so it exists; 61 and 59 days fall on either side of the age that clearOldLogs removes.
     */
    private fun logFile(daysAgo: Int) = File(Log.dir, "bg_downloader_log_${
        SimpleDateFormat("yyyyMMddHHmmss").format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L))}.txt")
        .apply { writeText("old\n") }

    @Test
    fun linesReachTheLogFile() {
        Log.w("LogTest", "first line")
        Log.d("LogTest", "second line")
        val file = File(Log.dir, Log.filename)
        val end = System.currentTimeMillis() + 5000
        // Lines are written off the calling thread, so the test polls for up to 5 seconds for the
        // last one; each line reads level letter, slash, tag, colon, message.
        while (System.currentTimeMillis() < end && !(file.exists() && file.readText().contains("D/LogTest: second line"))) {
            Thread.sleep(20)
        }
        assertTrue(file.readText().contains("W/LogTest: first line"))
        assertTrue(file.readText().contains("D/LogTest: second line"))
    }

    @Test
    fun oldLogsAreClearedAndTheOldestGivesWayButNotTheCurrentOne() {
        val old = logFile(61)
        val recent = logFile(59)
        val current = File(Log.dir, Log.filename).apply { writeText("current\n") }

        Log.clearOldLogs()
        assertFalse(old.exists())
        assertTrue(recent.exists())

        // removeOldestLog returns true after deleting the oldest dated file and false once only
        // the current log is left, which it keeps.
        assertTrue(Log.removeOldestLog())
        assertFalse(recent.exists())
        assertFalse(Log.removeOldestLog())
        assertTrue(current.exists())
    }

    @Test
    fun aLineThatCantBeWrittenIsDroppedWithoutCrashing() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collecting uncaught exceptions makes a crash on the writer thread visible to the test.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // the current log can't be written and no older log can give way
        val current = File(Log.dir, Log.filename).apply { delete(); mkdirs() }
        // A directory at the log file's path makes the write fail; the 500 ms sleep gives the
        // writer time to try.
        try {
            Log.w("LogTest", "lost line")
            Thread.sleep(500)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
            current.delete()
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun exportSharesTheLogThroughLogProvider() {
        File(Log.dir, Log.filename).writeText("line\n")
        Log.exportLog(activity)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT; its stream URI holds the
        // logprovider authority, the bg_downloader_logs path and the current file name.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(Uri.parse("content://com.norvevan.nikke.logprovider/bg_downloader_logs/${Log.filename}"),
            share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }
}
