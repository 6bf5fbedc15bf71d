/*
 * Test fixture for the background downloader. Constructing it grants permissions, launches
 * MainActivity and sets the notifier's icon and texts, and it serves files from a fresh temporary
 * folder through FileServer. download builds an FgsDownloader from the entities and records the
 * EventBridge callbacks in events. The completion callback stores success and releases the done
 * latch. The latch counts down once, so await sees only the first completion of a run; callers
 * call download and then await or waitFor, which keep doing the host's OS work between checks.
 */
package com.syvetix.bgdownloader

import com.syvetix.host.AndroidHost
import com.syvetix.host.FileServer
import com.syvetix.nk.MainActivity
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A started app, a served folder and the downloads that Unity's scripts would start on them. */
internal class DownloadRun {
    val host = AndroidHost()
    val activity: MainActivity
    /**
     * createTempFile reserves a unique name; deleting that file and calling mkdirs turns the name
     * into an empty directory.
     */
    val folder: File = File.createTempFile("served", "").apply { delete(); mkdirs() }
    val server = FileServer(folder)
    /**
     * Callbacks add to this list while the test thread reads it, hence the synchronized wrapper.
     */
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val done = CountDownLatch(1)
    /**
     * Stays null until onAllDownloadComplete runs.
     */
    var success: Boolean? = null
    lateinit var downloader: FgsDownloader

    init {
        host.grantManifestPermissions()
        activity = host.launch(null)
        ProgressNotifier.initIconAndTexts(activity, "ic_download", "Downloading", "Download complete",
            "All files are ready", "Download failed")
    }

    /**
     * Byte i is (i * 31 + size) cut to a byte, so the content depends on position and on file
     * size; for size 5000, byte 0 is 5000.toByte(), which is -120. The bytes are returned so they
     * can be compared later.
     */
    fun serve(name: String, size: Int) = ByteArray(size) { (it * 31 + size).toByte() }.also { File(folder, name).writeBytes(it) }

    /**
     * A name with a slash, such as sub/b.part, points into a subfolder of the external files dir.
     */
    fun destination(name: String) = File(activity.getExternalFilesDir(null), name).path

    /** The tmp file that DownloadController uses for src's range: hashed name in the tmp folder. */
    fun tmpFile(src: String, start: Long, end: Long, name: String): File {
        // The hash is the MD5 of src?start-end, with its first 8 bytes in lowercase hex, 16
        // characters; replace inserts _hash before every dot of the name, so a.bin becomes
        // a_<hash>.bin in the tmp folder.
        val hash = MessageDigest.getInstance("MD5").digest("$src?$start-$end".toByteArray()).take(8)
            .joinToString("") { "%02x".format(it) }
        return File(activity.getExternalFilesDir("tmp"), name.replace(".", "_$hash."))
    }

    /** Starts the downloads of (url, destination, start, end). */
    fun download(vararg entities: Entity, retryLimit: Int = 1, readTimeoutSeconds: Int = 30, maxConcurrent: Int = 2) {
        downloader = FgsDownloader()
        // The total size is the sum of the inclusive ranges, end - start + 1: ranges 0-199999 and
        // 1000-2999 give 200000 + 2000 = 202000.
        downloader.initialize(activity, FgsDownloaderArgs(1, readTimeoutSeconds, retryLimit, maxConcurrent,
            entities.sumOf { it.end - it.start + 1 }, entities.map { it.url }.toTypedArray(),
            entities.map { it.destination }.toTypedArray(), entities.map { it.start }.toLongArray(),
            entities.map { it.end }.toLongArray()), object : EventBridge {
            override fun onProgress(eachFileDownloadedBytes: Long, eachFileSize: Long, eachSrcUrl: String, totalDownloadedBytes: Long, totalFilesSize: Long) {
                events.add("progress $totalDownloadedBytes/$totalFilesSize")
            }

            override fun onEntityDownloadComplete(downloadedPath: String, downloadedCount: Int, totalCount: Int) {
                events.add("entity $downloadedPath $downloadedCount/$totalCount")
            }

            override fun onAllDownloadComplete(success: Boolean) {
                // success is set before the countdown, so a thread that returns from done.await
                // sees the value.
                this@DownloadRun.success = success
                done.countDown()
            }
        })
        downloader.download()
    }

    /** Does the OS's part until all downloads have ended or the time is up; true when they ended. */
    fun await(seconds: Long = 20) = waitFor(seconds) { done.await(50, TimeUnit.MILLISECONDS) }

    /** Does the OS's part until condition holds or the time is up; true when it holds. */
    fun waitFor(seconds: Long = 5, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            host.runOs()
            if (condition()) {
                // The extra round after the condition holds lets work posted by the last callback
                // finish before returning; between failed checks the loop sleeps 20 ms.
                host.runOs()
                return true
            }
            Thread.sleep(20)
        }
        return false
    }

    data class Entity(val url: String, val destination: String, val start: Long, val end: Long)
}
