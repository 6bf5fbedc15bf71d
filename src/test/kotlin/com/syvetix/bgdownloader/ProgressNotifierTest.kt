/*
 * Checks ProgressNotifier's text and its 500 ms throttle. It also checks how DownloadService shows
 * the notices in the foreground and stops them. Notices are read back from the NotificationManager
 * shadow by NOTIFICATION_ID, or from the service's last foreground notification. The periodic
 * notifier runs in a coroutine and is observed through setOnNotifyHandler. The titles and texts
 * the assertions expect come from DownloadRun's setup.
 */
package com.syvetix.bgdownloader

import android.app.Notification
import android.app.NotificationManager
import com.syvetix.bgdownloader.DownloadRun.Entity
import com.syvetix.host.AndroidHost
import com.syvetix.host.HostRunner
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class ProgressNotifierTest {
    private val run = DownloadRun()
    private val notifications = shadowOf(run.activity.getSystemService(NotificationManager::class.java))

    private fun shown() = notifications.getNotification(NOTIFICATION_ID)

    @Test
    fun progressIsShownWhileEnabledAtMostEvery500Ms() {
        // While enabled is false nothing is posted, whatever the progress.
        ProgressNotifier.enabled = false
        ProgressNotifier.instance.notifyOnProgress(1_000_000, 4_000_000)
        assertNull(shown())

        ProgressNotifier.enabled = true
        ProgressNotifier.instance.notifyOnProgress(25_000_000, 100_000_000)
        // Sizes are shown in MB of 1,000,000 bytes with two decimals and the percent in brackets:
        // 25,000,000 of 100,000,000 gives 25.00 / 100.00 MB (25.00%) and a progress value of 25.
        assertEquals("25.00 / 100.00 MB (25.00%)", shown().extras.getString(Notification.EXTRA_TEXT))
        assertEquals(25, shown().extras.getInt(Notification.EXTRA_PROGRESS))
        // A call within 500 ms of the last post is dropped, so the text stays at 25%.
        ProgressNotifier.instance.notifyOnProgress(50_000_000, 100_000_000)
        assertEquals("25.00 / 100.00 MB (25.00%)", shown().extras.getString(Notification.EXTRA_TEXT))
        // After 500 ms the next call posts again.
        Thread.sleep(500)
        ProgressNotifier.instance.notifyOnProgress(50_000_000, 100_000_000)
        assertEquals("50.00 / 100.00 MB (50.00%)", shown().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun completionAndFailureNoticesPassTheThrottle() {
        ProgressNotifier.enabled = true
        // The progress call starts a throttle window, yet the completion and failure notices right
        // after it both show.
        ProgressNotifier.instance.notifyOnProgress(1, 2)
        ProgressNotifier.instance.notifyCompletion()
        assertEquals("All files are ready", shown().extras.getString(Notification.EXTRA_TEXT))
        ProgressNotifier.instance.notifyFailure()
        assertEquals("Download failed", shown().extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Download complete", shown().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun serviceShowsTheNotificationsInTheForeground() {
        // Stopping the activity first enables the notifier, so the service shows its notices in
        // the foreground.
        run.host.main.pause().stop()
        run.serve("a.bin", 1000)
        run.download(Entity(run.server.url("a.bin"), run.destination("a.bin"), 0, 999))
        assertTrue(run.await())

        val service = shadowOf(run.host.services[DownloadService::class.java.name]!!.get())
        fun text() = service.lastForegroundNotification?.extras?.getString(Notification.EXTRA_TEXT)
        val end = System.currentTimeMillis() + 5000
        // The foreground notice can trail the completion callback, so the test polls for the final
        // text, then waits 300 ms and checks that no later post replaced it.
        while (System.currentTimeMillis() < end && text() != "All files are ready") {
            Thread.sleep(20)
        }
        Thread.sleep(300)
        assertEquals(NOTIFICATION_ID, service.lastForegroundNotificationId)
        assertEquals("All files are ready", text())
    }

    @Test
    fun destroyedServiceStopsItsPeriodicNotifier() {
        val release = CountDownLatch(1)
        // sends one byte, then waits
        run.server.server.createContext("/stalled") { exchange ->
            exchange.sendResponseHeaders(200, 100)
            // Sends one byte, then blocks until release or for 20 seconds, so the download stays
            // active.
            exchange.responseBody.use { body -> body.write(1); body.flush(); release.await(20, TimeUnit.SECONDS) }
        }
        run.host.main.pause().stop()
        run.download(Entity(run.server.url("stalled"), run.destination("first"), 0, 99))
        // The first event shows the first download is under way before the second one starts.
        run.waitFor { run.events.isNotEmpty() }
        // a second download waits behind the first
        run.download(Entity(run.server.url("stalled"), run.destination("second"), 0, 99))
        // Two onStartCommand log lines show that the service received both starts.
        run.waitFor { AndroidHost.log("DownloadService").count { it == "onStartCommand: Service started" } == 2 }
        Thread.sleep(100)

        val controller = run.host.services[DownloadService::class.java.name]!!
        controller.destroy()
        // The wait lets the work started by destroy finish before the check that the service has
        // left the foreground.
        Thread.sleep(1200)
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        // Releasing the stalled replies lets the downloads end, after which the container no
        // longer holds the downloader under its id.
        release.countDown()
        run.waitFor { FgsDownloaderContainer.getDownloader(run.downloader.id) == null }
    }

    @Test
    fun periodicNotifierPostsWhileItsJobIsActive() {
        ProgressNotifier.enabled = true
        val posted = Collections.synchronizedList(mutableListOf<String>())
        ProgressNotifier.instance.setOnNotifyHandler { _, notification -> posted.add(notification.extras.getString(Notification.EXTRA_TEXT)!!) }
        runBlocking {
            // runPeriodicNotifier keeps posting until its coroutine is cancelled, here after 1200
            // ms on Dispatchers.Default.
            val job = launch(Dispatchers.Default) { ProgressNotifier.instance.runPeriodicNotifier() }
            delay(1200)
            job.cancel()
        }
        val count = posted.size
        Thread.sleep(700)
        // Two or three posts arrive in 1200 ms, and none come after cancellation: the count is
        // taken, 700 ms pass, and it is unchanged.
        assertTrue(count in 2..3)
        assertEquals(count, posted.size)
        // Each post carries progress text ending in the percent bracket.
        assertTrue(posted[0].endsWith("%)"))
    }
}
