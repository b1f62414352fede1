/*
 * Tests Trailers.resolve with NewPipe's requests redirected from YouTube's host to a local
 * HttpServer that serves one watch page per video key. Each page embeds a streamingData object in
 * ytInitialPlayerResponse, built with fmt, so each key exercises one stream choice; an unknown key
 * is answered with 429. The companion's server and downloader are shared by both tests and undone
 * in @AfterClass.
 */
package com.ixlato.valflix.player

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request

/** Trailers.resolve over OkDownloader, with www.youtube.com answered by a local server of watch pages. */
class TrailersTest {
    companion object {
        /**
         * Builds one format entry. Video entries set height and audio entries set bitrate, the
         * values resolve ranks by.
         */
        private fun fmt(mime: String, url: String, height: Int = 0, bitrate: Int = 0) =
            """{"url":"$url","mimeType":"$mime; codecs=\"x\"","height":$height,"averageBitrate":$bitrate}"""

        /**
         * split has adaptive mp4 video up to 1440 plus mp4 and webm audio. combined has only muxed
         * formats up to 720, plus one adaptive 1080 video. hls has only a manifest, and none has
         * no streams.
         */
        private val pages = mapOf(
            "split" to """{"formats":[${fmt("video/mp4", "c360", 360)}],"hlsManifestUrl":"h","adaptiveFormats":[
                ${fmt("video/mp4", "v1440", 1440)},${fmt("video/mp4", "v1080", 1080)},${fmt("video/webm", "w1080", 1080)},
                ${fmt("video/mp4", "v720", 720)},${fmt("audio/mp4", "a128", bitrate = 128)},${fmt("audio/mp4", "a64", bitrate = 64)},
                ${fmt("audio/webm", "o160", bitrate = 160)}]}""",
            "combined" to """{"formats":[${fmt("video/mp4", "c360", 360)},${fmt("video/mp4", "c720", 720)}],
                "adaptiveFormats":[${fmt("video/mp4", "v1080", 1080)}]}""",
            "hls" to """{"hlsManifestUrl":"https://manifest/h.m3u8"}""",
            "none" to "{}",
        )
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/watch") { ex ->
                val page = pages[ex.requestURI.query.removePrefix("v=")]
                val body = "<script>var ytInitialPlayerResponse = {\"streamingData\":$page};</script>".toByteArray()
                ex.sendResponseHeaders(if (page == null) 429 else 200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }

        @BeforeClass @JvmStatic fun routeYouTube() {
            // Calling resolve first lets Trailers install OkDownloader before NewPipe.init
            // replaces it; in the other order, that install would overwrite the redirect.
            runBlocking { Trailers.resolve("warm-up") } // Trailers installs OkDownloader once
            NewPipe.init(object : Downloader() {
                // Method, headers and body are kept; only the scheme and host of the URL are
                // rewritten before OkDownloader sends the request.
                override fun execute(request: Request) = OkDownloader.execute(Request(request.httpMethod(),
                    request.url().replace("https://www.youtube.com", "http://127.0.0.1:${server.address.port}"),
                    request.headers(), request.dataToSend()))
            })
        }

        /**
         * Puts OkDownloader back so later test classes do not reach this server, then stops it.
         */
        @AfterClass @JvmStatic fun restore() { NewPipe.init(OkDownloader); server.stop(0) }
    }

    private fun resolve(key: String) = runBlocking { Trailers.resolve(key) }

    @Test fun picksSplitThenCombinedThenHls() {
        // The 1440 stream and the webm 1080 are passed over for the mp4 v1080. Of the mp4 audio,
        // a128 is chosen over a64, and the webm o160 is not taken despite its higher bitrate.
        assertEquals(TrailerStream("v1080", "a128"), resolve("split"))
        // Here resolve must return the muxed c720 rather than c360 or the video-only v1080, with
        // no separate audio.
        assertEquals(TrailerStream("c720", null), resolve("combined"))
        // The manifest is returned with hls=true only when there is no mp4 stream at all.
        assertEquals(TrailerStream("https://manifest/h.m3u8", null, hls = true), resolve("hls"))
        assertNull(resolve("none"))
        // lastError holds the reason behind the most recent null result.
        assertEquals("YouTube didn't offer a playable stream", Trailers.lastError)
    }

    @Test fun rateLimitAsksToProveNotABot() {
        assertNull(resolve("busy"))
        // The server's 429 for an unknown key is reported as the bot-check message.
        assertEquals("YouTube is asking this device to prove it isn't a bot. Try again later.", Trailers.lastError)
    }
}
