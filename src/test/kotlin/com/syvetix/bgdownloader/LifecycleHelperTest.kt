/*
 * Checks how the main activity's lifecycle drives the downloader. Stopping the activity turns
 * ProgressNotifier.enabled on. Coming back to the foreground, or destroying the activity, turns it
 * off and takes DownloadService out of the foreground. The test puts the service in the foreground
 * by hand, with a notification on CHANNEL_ID under NOTIFICATION_ID.
 */
package com.syvetix.bgdownloader

import android.app.Notification
import com.syvetix.host.AndroidHost
import com.syvetix.host.HostRunner
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class LifecycleHelperTest {
    private val host = AndroidHost()

    @Test
    fun backgroundTurnsNotificationsOnAndForegroundOrDestroyEndTheServiceForeground() {
        host.grantManifestPermissions()
        val activity = host.launch(null)
        val service = host.services[DownloadService::class.java.name]!!.get()
        val notification = Notification.Builder(activity, CHANNEL_ID).setSmallIcon(android.R.drawable.stat_sys_download).build()
        assertFalse(ProgressNotifier.enabled)

        host.main.pause().stop()
        assertTrue(ProgressNotifier.enabled)
        service.startForeground(NOTIFICATION_ID, notification)
        host.main.restart().resume()
        // The foreground is stopped by posted work, which idle runs before the check.
        AndroidHost.idle()
        assertFalse(ProgressNotifier.enabled)
        assertTrue(shadowOf(service).isForegroundStopped)

        service.startForeground(NOTIFICATION_ID, notification)
        assertFalse(shadowOf(service).isForegroundStopped)
        host.main.pause().stop().destroy()
        AndroidHost.idle()
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
