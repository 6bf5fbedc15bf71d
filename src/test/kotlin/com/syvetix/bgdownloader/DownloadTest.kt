/*
 * Runs whole downloads against the local FileServer through DownloadRun. It checks the written
 * files, the events, the server's logged requests and the downloader's byte count. The cases cover
 * full files and byte ranges, resuming from a partial tmp file, and a server that ignores Range.
 * They also cover an invalid range, stalled connections and a blocking status. Extra contexts
 * registered on the underlying server script those replies.
 */
package com.syvetix.bgdownloader

import com.syvetix.bgdownloader.DownloadRun.Entity
import com.syvetix.host.HostRunner
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class DownloadTest {
    private val run = DownloadRun()

    @Test
    fun filesAndRangesLandWholeAtTheirDestinations() {
        val a = run.serve("a.bin", 200_000)
        val b = run.serve("b.bin", 5000)
        val aUrl = run.server.url("a.bin")
        val bUrl = run.server.url("b.bin")
        // The second entity takes bytes 1000 through 2999 of b, 2000 bytes inclusive, which
        // copyOfRange(1000, 3000) matches because its end is exclusive.
        run.download(Entity(aUrl, run.destination("a.bin"), 0, 199_999),
            Entity(bUrl, run.destination("sub/b.part"), 1000, 2999))

        assertTrue(run.await())
        assertEquals(true, run.success)
        assertArrayEquals(a, File(run.destination("a.bin")).readBytes())
        assertArrayEquals(b.copyOfRange(1000, 3000), File(run.destination("sub/b.part")).readBytes())
        // The two entities may finish in either order, so both orderings of the count are
        // accepted; each entity event carries the source URL.
        assertTrue(run.events.containsAll(listOf("entity $aUrl 1/2", "entity $bUrl 2/2")) ||
            run.events.containsAll(listOf("entity $bUrl 1/2", "entity $aUrl 2/2")))
        // The last progress event totals 200000 + 2000 bytes.
        assertEquals("progress 202000/202000", run.events.last { it.startsWith("progress") })
    }

    @Test
    fun partialTmpFileIsResumed() {
        val a = run.serve("a.bin", 50_000)
        val url = run.server.url("a.bin")
        // A tmp file holding the first 1000 bytes, under the name derived for this URL and range,
        // makes the download resume, so the only request asks for bytes=1000-49999.
        val tmp = run.tmpFile(url, 0, 49_999, "a.bin")
        tmp.parentFile!!.mkdirs()
        tmp.writeBytes(a.copyOfRange(0, 1000))
        run.download(Entity(url, run.destination("a.bin"), 0, 49_999))

        assertTrue(run.await())
        assertEquals(listOf("GET /a.bin bytes=1000-49999"), run.server.requests)
        assertArrayEquals(a, File(run.destination("a.bin")).readBytes())
        // Once the download completes, the tmp file no longer exists.
        assertFalse(tmp.exists())
    }

    @Test
    fun sizeMismatchDeletesTheTmpFileAndTakesItsBytesBack() {
        val a = run.serve("a.bin", 5000)
        // a server that ignores Range
        run.server.server.createContext("/norange/") { exchange ->
            exchange.sendResponseHeaders(200, a.size.toLong())
            // Replies 200 with the whole 5000-byte file, whatever range was asked for.
            exchange.responseBody.use { it.write(a) }
        }
        val url = run.server.url("norange/a.bin")
        run.download(Entity(url, run.destination("a.bin"), 0, 999))

        assertTrue(run.await())
        assertEquals(false, run.success)
        // Progress reports the 5000 bytes received against the 1000 expected, so the reported
        // total can exceed the total size before the mismatch ends the file.
        assertTrue(run.events.contains("progress 5000/1000"))
        assertFalse(run.tmpFile(url, 0, 999, "a.bin").exists())
        // downloadedSizeWithBase is back to 0: the bytes counted for the failed file were taken
        // off again.
        assertEquals(0, run.downloader.downloadedSizeWithBase.get())
        assertFalse(File(run.destination("a.bin")).exists())
    }

    @Test
    fun invalidRangeFailsThatFileOnly() {
        // b's start of -1 fails b without any request while a still downloads whole, and the run
        // as a whole reports false.
        run.serve("a.bin", 3000)
        run.serve("b.bin", 3000)
        run.download(Entity(run.server.url("a.bin"), run.destination("a.bin"), 0, 2999),
            Entity(run.server.url("b.bin"), run.destination("b.bin"), -1, 2999))

        assertTrue(run.await())
        assertEquals(false, run.success)
        assertTrue(File(run.destination("a.bin")).isFile)
        assertFalse(File(run.destination("b.bin")).exists())
        assertEquals(listOf("GET /a.bin bytes=0-2999"), run.server.requests)
    }

    @Test
    fun networkErrorPastTheRetryLimitCancelsTheRest() {
        run.server.server.createContext("/hang") { Thread.sleep(10_000) }
        // sends a byte every 200 ms, never timing out
        run.server.server.createContext("/slow") { exchange ->
            exchange.sendResponseHeaders(200, 100)
            // The entity wants 100 bytes, which this reply spreads over about 20 s, longer than
            // the 10 s the test waits.
            exchange.responseBody.use { body -> repeat(100) { body.write(1); body.flush(); Thread.sleep(200) } }
        }
        // With the default retryLimit of 1 and a 1 second read timeout, hang fails and the
        // still-running slow transfer is cancelled, so the run ends within 10 s and writes neither
        // file.
        run.download(Entity(run.server.url("hang"), run.destination("hang"), 0, 99),
            Entity(run.server.url("slow"), run.destination("slow"), 0, 99), readTimeoutSeconds = 1)

        assertTrue(run.await(10))
        assertEquals(false, run.success)
        assertFalse(File(run.destination("slow")).exists())
        assertFalse(File(run.destination("hang")).exists())
    }

    @Test
    fun blockedStatusWaitsInsteadOfFailing() {
        run.server.server.createContext("/blocked") { exchange ->
            run.server.requests.add("GET /blocked")
            // With -1 as the length the reply carries no body; the single logged request shows
            // that the downloader neither failed nor retried.
            exchange.sendResponseHeaders(567, -1)
            exchange.close()
        }
        run.download(Entity(run.server.url("blocked"), run.destination("blocked"), 0, 99))

        // await(2) returns false: after 2 seconds the run still has not ended.
        assertFalse(run.await(2))
        assertEquals(listOf("GET /blocked"), run.server.requests)
        // Destroying the download service ends the wait, and the run then completes with false.
        run.host.services[DownloadService::class.java.name]!!.destroy()
        assertTrue(run.await())
        assertEquals(false, run.success)
    }
}
