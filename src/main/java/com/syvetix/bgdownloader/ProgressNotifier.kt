/*
 * Shows one Android notification with a fixed ID that reports download progress, then replaces it
 * with a completion or failure message. initIconAndTexts creates the shared instance. Its
 * constructor asks for the notification permission on API 33+, creates the channel on API 26+ and
 * prepares a reusable progress builder. Every post goes through notify, which drops everything
 * while enabled is false and limits progress posts to one per NOTIFY_INTERVAL; completion and
 * failure skip that limit. runPeriodicNotifier polls FgsDownloaderContainer totals until its
 * coroutine is cancelled, and setOnNotifyHandler can take over posting from NotificationManager.
 */
package com.syvetix.bgdownloader

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private const val TAG = "ProgressNotifier"
/**
 * Used both for the channel created at init and for every builder, so all notifications land on
 * that channel.
 */
const val CHANNEL_ID = "download-progress-notifier"
/**
 * Every post uses this one ID, so a completion or failure notification replaces the progress entry
 * instead of adding a second one.
 */
const val NOTIFICATION_ID = 21443
/**
 * Resource type passed to getIdentifier when looking up iconName.
 */
const val ICON_RESOURCE_TYPE = "drawable"

/**
 * The class responsible for creating and updating download progress notifications.
 *
 * @constructor Creates and initializes the instance which can be reused for any number of downloads
 * @param activity The activity the notifications open when tapped
 */
class ProgressNotifier private constructor(
    private val activity: Activity,
    private val iconName: String,
    private val titleInProgress: String,
    private val titleOnComplete: String,
    private val descriptionOnComplete: String,
    private val descriptionOnFail: String,
) {
    companion object {
        /**
         * Minimum gap in milliseconds between throttled posts: after a post at 1000, a progress
         * call at 1200 is dropped and one at 1500 is shown.
         */
        private const val NOTIFY_INTERVAL = 500L
        /**
         * Being lateinit, reading it before initIconAndTexts has run throws
         * UninitializedPropertyAccessException.
         */
        @Volatile internal lateinit var instance: ProgressNotifier
            private set
        /**
         * Checked by notify on every post; it starts false, so nothing appears until other code
         * sets it to true.
         */
        @Volatile internal var enabled: Boolean = false

        /**
         * Initializes the instance which can be reused for any number of downloads
         *
         * @param activity The activity the notifications open when tapped
         * @param iconName The name Android's icon resource
         * @param titleInProgress The notification title text shown during download progress
         * @param titleOnComplete The notification title text shown when the download has completed
         * @param descriptionOnComplete The notification description shown when the download has completed
         * @param descriptionOnFail The notification description shown when the download has failed
         */
        @Synchronized
        @JvmStatic
        fun initIconAndTexts(
            activity: Activity,
            iconName: String,
            titleInProgress: String,
            titleOnComplete: String,
            descriptionOnComplete: String,
            descriptionOnFail: String,
        ) {
            // Each call builds a new notifier, which repeats the permission request and channel
            // creation and starts with no handler and a zero last-post time.
            instance = ProgressNotifier(
                activity,
                iconName,
                titleInProgress,
                titleOnComplete,
                descriptionOnComplete,
                descriptionOnFail,
            )
        }
    }

    /**
     * When set, notify passes the ID and notification here instead of posting to the system
     * NotificationManager.
     */
    private var notifyHandler: ((Int, Notification) -> Unit)? = null

    private var latestDownloaded: Long = 0
    private var latestTotal: Long = 0
    /**
     * Wall-clock time of the last post; starting at 0 lets the first call pass the interval check.
     */
    private var lastNotifyTime: Long = 0

    /**
     * Reused by every progress update, so only the bar and text change from call to call.
     */
    private val onProgressNotificationBuilder: NotificationCompat.Builder

    init {
        Log.w(TAG, "initialize called")

        requestNotificationPermission()

        // For an existing channel ID, Android keeps its importance and sound and only updates the
        // name and description.
        createNotificationChannel(
            activity,
            titleOnComplete,
            descriptionOnComplete
        )

        // getIdentifier returns 0 when no drawable with that name exists in the app package.
        val iconResource = activity.resources.getIdentifier(
            iconName,
            ICON_RESOURCE_TYPE,
            activity.packageName
        )

        // Tapping reopens the same Activity class; SINGLE_TOP reuses it when it is already on top
        // instead of stacking another copy.
        val intent = Intent(activity, activity.javaClass)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        // All three notification kinds use request code 1 with FLAG_UPDATE_CURRENT, so they share
        // one PendingIntent that is updated in place.
        val pendingIntent = PendingIntent.getActivity(
            activity.applicationContext, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Low priority, no defaults, an empty vibration pattern, null sound and setOnlyAlertOnce
        // keep repeated updates silent on devices without channels; setAutoCancel dismisses it on
        // tap.
        onProgressNotificationBuilder = NotificationCompat.Builder(activity, CHANNEL_ID)
            .setSmallIcon(iconResource)
            .setContentIntent(pendingIntent)
            .setContentTitle(titleInProgress)

            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setDefaults(0)

            .setVibrate(longArrayOf())
            .setSound(null)
            .setOngoing(false)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
    }

    /**
     * ignoreInterval skips the throttle but not the enabled check.
     */
    private fun notify(notification: Notification, ignoreInterval: Boolean) {
        if(!enabled) {
            return
        }
        val now = System.currentTimeMillis()
        val nextNotifyTime = lastNotifyTime + NOTIFY_INTERVAL
        if (!ignoreInterval && nextNotifyTime > now) {
            return
        }
        // Recorded for forced posts too, so a progress call within 500 ms after a completion is
        // dropped and cannot overwrite it.
        lastNotifyTime = now

        // Copied to a local so the null check smart-casts despite the property being mutable.
        val notifyHandler = this.notifyHandler
        if (notifyHandler != null) {
            notifyHandler.invoke(NOTIFICATION_ID, notification)
        } else {
            val notificationManager =
                activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            notificationManager.notify(NOTIFICATION_ID, notification)
        }
    }

    fun setOnNotifyHandler(handler: (Int, Notification) -> Unit) {
        this.notifyHandler = handler
    }

    /**
     * Notifies the notifier of the most recent download progress.
     *
     * @param downloaded The number of bytes downloaded so far
     * @param total The total bytes to be downloaded (0 if unknown)
     */
    fun notifyOnProgress(downloaded: Long, total: Long) {
        // For example, 2,500,000 of 10,000,000 bytes gives 25.0; a total of 0 or less gives 0
        // instead of dividing by it.
        val progress = (if (total > 0) downloaded.toDouble() * 100.0 / total else 0.0)
        val progressString = formatNumber(progress)
        // Divides by 1,000,000 (decimal megabytes), so 2,500,000 bytes becomes "2.50".
        val downloadedNumberString = formatNumber(downloaded / 1000000.0)
        val totalNumberString = formatNumber(total / 1000000.0)

        latestDownloaded = downloaded
        latestTotal = total

        // toInt truncates, so 25.9 percent draws the bar at 25 of 100.
        onProgressNotificationBuilder
            .setProgress(100, progress.toInt(), /* indeterminate = */ false)
            .setContentText("$downloadedNumberString / $totalNumberString MB ($progressString%)")

        val notification = onProgressNotificationBuilder.build()

        // Throttled: calls arriving less than NOTIFY_INTERVAL after the last post update the
        // builder but are not shown.
        notify(notification, false)
    }

    /**
     * Posts the progress of all downloaders every NOTIFICATION_INTERVAL while its job is active.
     */
    suspend fun runPeriodicNotifier() {
        // Exits once the coroutine is cancelled; delay also throws CancellationException at that
        // point.
        while (currentCoroutineContext().isActive) {
            notifyOnProgress(FgsDownloaderContainer.downloadedSize(), FgsDownloaderContainer.totalSize())
            delay(NOTIFICATION_INTERVAL)
        }
    }

    /**
     * Notifies the notifier that the downloader has completed
     */
    fun notifyCompletion() {
        Log.w(TAG, "notifyCompletion called")
        val context = activity.applicationContext
        val iconResource = context.resources.getIdentifier(
            iconName,
            ICON_RESOURCE_TYPE,
            context.packageName
        )

        // When the drawable is missing, nothing is posted and the last progress notification stays
        // as it was.
        if (iconResource == 0) {
            Log.e(TAG, "Icon resource not found")
            return
        }

        val intent = Intent(context, activity.javaClass)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(
            context, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A fresh builder rather than the progress one, so no progress bar carries over into the
        // final message.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(iconResource)
            .setContentIntent(pendingIntent)
            .setContentTitle(titleOnComplete)
            .setContentText(descriptionOnComplete)

            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setDefaults(0)
            .setVibrate(longArrayOf())
            .setSound(null)
            .setOngoing(false)
            .setAutoCancel(true)

        val notification = builder.build()
        // Forced past the throttle so the final state is always posted while enabled.
        notify(notification, true)
    }

    /**
     * Notifies the notifier that the downloader has failed
     */
    fun notifyFailure() {
        Log.d(TAG, "notifyFailure called")
        val context = activity.applicationContext
        val iconResource = context.resources.getIdentifier(
            iconName,
            ICON_RESOURCE_TYPE,
            context.packageName
        )

        if (iconResource == 0) {
            Log.e(TAG, "Icon resource not found")
            return
        }

        val intent = Intent(context, activity.javaClass)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(
            context, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(iconResource)
            .setContentIntent(pendingIntent)
            .setContentTitle(titleOnComplete)
            .setContentText(descriptionOnFail)

            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setDefaults(0)
            .setVibrate(longArrayOf())
            .setSound(null)
            .setOngoing(false)
            .setAutoCancel(true)

        val notification = builder.build()
        // Forced like completion, so a failure right after a progress update is not dropped.
        notify(notification, true)
    }

    private fun formatNumber(number: Double): String {
        val locale = Locale.getDefault()
        val symbols = DecimalFormatSymbols(locale)
        // Always two decimals with grouping, using the default locale's separators: 1234.5 becomes
        // "1,234.50" in an English locale.
        val decimalFormat = DecimalFormat("#,##0.00", symbols)
        return decimalFormat.format(number)
    }

    private fun requestNotificationPermission() {
        // Check and request notification permission if needed
        if (Build.VERSION.SDK_INT < 33)
            return

        // POST_NOTIFICATIONS is a runtime permission only from API 33, hence the version check
        // above.
        if (activity.checkSelfPermission(POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Requesting notification permission")
            // If the user denied the permission before, this only logs and does not ask again;
            // otherwise it shows the system dialog with request code 0.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, POST_NOTIFICATIONS))
                Log.w(TAG, "Notification permission denied")
            else {
                ActivityCompat.requestPermissions(activity, arrayOf(POST_NOTIFICATIONS), 0)
            }
        }
    }

    private fun createNotificationChannel(context: Context, title: String, description: String) {
        // Notification channels exist only from API 26, so older devices rely on the builder
        // settings alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        // Default importance, but the channel turns off vibration and sound, so progress updates
        // stay silent on API 26+.
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(CHANNEL_ID, title, importance).apply {
            this.description = description
            enableVibration(false)
            setSound(null, null)
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

}
