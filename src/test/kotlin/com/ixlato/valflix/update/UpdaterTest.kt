/*
 * Tests Updater's version comparison and its feed reader against a local HTTP server. isNewer
 * compares the dot-separated parts as numbers. read returns an Update only for a feed whose
 * version is newer than 0.1.45 and that has a url; otherwise it returns null. A 404 from the feed
 * throws IOException.
 */
package com.ixlato.valflix.update

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.net.InetSocketAddress

/** The update check's rules: which version counts as newer, and what a feed must hold to offer a release. */
class UpdaterTest {
    @Test
    fun versionsCompareNumberByNumber() {
        assertTrue(Updater.isNewer("0.1.46", "0.1.45"))
        assertTrue(Updater.isNewer("0.2", "0.1.45"))
        // As text, "100" sorts before "45"; as numbers, 100 > 45.
        assertTrue(Updater.isNewer("0.1.100", "0.1.45"))   // numbers, not text
        assertFalse(Updater.isNewer("0.1.45", "0.1.45"))
        assertFalse(Updater.isNewer("0.1.45.0", "0.1.45"))
        // 9 < 45 as numbers, though "9" sorts after "45" as text.
        assertFalse(Updater.isNewer("0.1.9", "0.1.45"))
    }

    @Test
    fun feedOffersItsReleaseOnlyWhenNewerAndComplete() {
        val feeds = mapOf(
            "/newer" to """{"version":"0.1.46","url":"https://dl.example/v.apk","notes":"Fixes"}""",
            "/same" to """{"version":"0.1.45","url":"https://dl.example/v.apk"}""",
            "/nourl" to """{"version":"0.1.46","notes":"Fixes"}""",
        )
        // Port 0 lets the system choose a free port, which read() takes from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = feeds[ex.requestURI.path]?.toByteArray() ?: ByteArray(0)
                // An empty body is answered with 404 and length -1, meaning no body follows.
                // Otherwise the reply is 200 with the body's size.
                ex.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // read is called inside runBlocking, so each check waits for the fetch to finish.
        fun read(path: String) = runBlocking { Updater.read("http://127.0.0.1:${server.address.port}$path") }
        try {
            assertEquals(Update("0.1.46", "https://dl.example/v.apk", "Fixes"), read("/newer"))
            assertNull(read("/same"))
            assertNull(read("/nourl"))
            // The 404 for an unknown path surfaces as IOException, not as null.
            assertThrows(IOException::class.java) { read("/missing") }
        } finally { server.stop(0) }
    }
}
