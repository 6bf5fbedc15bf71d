/*
 * Ties app visibility to progress notifications and to the download service. Moving to the
 * background turns ProgressNotifier on, while returning to the foreground turns it off and takes
 * DownloadService out of the foreground, as destroying the activity also does. That stop works
 * through a short-lived bind whose connection calls stopAsForeground and then unbinds itself.
 */
package com.syvetix.bgdownloader

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

object LifecycleHelper {
    fun onStartEvent(activity: Activity) {
        Log.w("LifecycleHelper", "onStartEvent: App returned to foreground")
        ProgressNotifier.enabled = false
        stopDownloadService(activity)
    }

    fun onStopEvent(activity: Activity) {
        Log.w("LifecycleHelper", "onStopEvent: App moved to background")
        ProgressNotifier.enabled = true
    }

    fun onDestroyEvent(activity: Activity) {
        Log.w("LifecycleHelper", "onDestroyEvent: App is closing")
        stopDownloadService(activity)
    }

    private fun stopDownloadService(activity: Activity) {
        // Bind to the service, take it out of the foreground, then unbind; through the
        // application, since the activity may be destroyed before the service connects
        val context = activity.applicationContext
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                // If the cast or the call throws, the finally block still unbinds the connection.
                try { (binder as DownloadService.DownloadServiceBinder).stopAsForeground() }
                finally { context.unbindService(this) }
            }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        // BIND_AUTO_CREATE creates the service if it isn't running, so a stop request can also
        // start it.
        context.bindService(Intent(context, DownloadService::class.java), connection, Context.BIND_AUTO_CREATE)
    }
}
