/*
 * Checks the Scrapers companion helpers that turn scraper stream entries into RawHit values.
 * normalizeHash, parseSizeGb and parseSeeders are each tested on strings, and parseStremioStream
 * combines them on a JSONObject.
 */
package com.ixlato.valflix.scrape

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScrapersCompanionTest {
    /**
     * A 40-character hex info hash, the form every valid input below is expected to normalize to.
     */
    private val hex = "c12fe1c06bba254a9dc9f519b335aa7c1367a88a"

    @Test fun `normalizeHash takes hex, base32 and btih fragments`() {
        // In all four forms (hex, magnet, bare 32-character base32 and base32 inside a magnet) the
        // result is lower-case hex, whatever the input's case.
        assertEquals(hex, Scrapers.normalizeHash(hex.uppercase()))
        assertEquals(hex, Scrapers.normalizeHash("magnet:?xt=urn:btih:${hex.uppercase()}&dn=x"))
        assertEquals(hex, Scrapers.normalizeHash("YEX6DQDLXISUVHOJ6UM3GNNKPQJWPKEK"))
        assertEquals(hex, Scrapers.normalizeHash("magnet:?xt=urn:btih:yex6dqdlxisuvhoj6um3gnnkpqjwpkek&tr=x"))
        // A 39-character hex string, a base32 string holding the digit 1 (not in the base32
        // alphabet), a blank string and null each give null.
        listOf(hex.drop(1), "YEX6DQDLXISUVHOJ6UM3GNNKPQJWPKE1", " ", null).forEach { assertNull(it, Scrapers.normalizeHash(it)) }
    }

    @Test fun `size and seeders come out of stream text`() {
        assertEquals(1.2, Scrapers.parseSizeGb("👤 4 💾 1.2 GB ⚙️ TPB"), 1e-9)
        // MB is divided by 1024, so 850 MB is 850/1024 GB; 1,024 MiB with its thousands comma is
        // 1024/1024 = 1.0.
        assertEquals(850 / 1024.0, Scrapers.parseSizeGb("850 MB"), 1e-9)
        assertEquals(1.0, Scrapers.parseSizeGb("1,024 MiB"), 1e-9)
        // A no-break space between number and unit is accepted.
        assertEquals(2.0, Scrapers.parseSizeGb("2\u00A0GB"), 1e-9)
        // Text without a size gives 0.0 rather than null.
        assertEquals(0.0, Scrapers.parseSizeGb("no size"), 0.0)
        // The seeder count is read after the person emoji or after "Seeders:", and null text gives
        // 0.
        assertEquals(42, Scrapers.parseSeeders("💾 1 GB 👤 42"))
        assertEquals(12, Scrapers.parseSeeders("Seeders: 12"))
        assertEquals(0, Scrapers.parseSeeders(null))
    }

    @Test fun `parseStremioStream reads torrents, direct links and hints`() {
        // Only the first line of title becomes the name, the hash is lower-cased, and the
        // top-level fileIdx 2 wins over the hint's 5.
        val torrent = Scrapers.parseStremioStream(JSONObject(mapOf("name" to "Torrentio\n4k",
            "title" to "Movie.2020.2160p.x265\n👤 42 💾 12.3 GB ⚙️ TPB", "infoHash" to hex.uppercase(),
            "fileIdx" to 2, "behaviorHints" to mapOf("fileIdx" to 5))))
        assertEquals(RawHit(hex, "Movie.2020.2160p.x265", 12.3, 42, 2), torrent)

        val url = "https://cdn.example/play/1"
        val direct = Scrapers.parseStremioStream(JSONObject(mapOf("description" to "Movie.2020┈➤💾 1.5 GB 👤 3",
            "url" to url, "behaviorHints" to mapOf("filename" to "Movie.2020.1080p.mkv", "videoSize" to 5368709120L))))!!
        assertTrue(direct.hash.startsWith("url:"))
        assertEquals(RawHit(direct.hash, "Movie.2020.1080p.mkv", 1.5, 3, null, url), direct)

        val hinted = Scrapers.parseStremioStream(JSONObject(mapOf("title" to "Movie.2020.1080p",
            "url" to "magnet:?xt=urn:btih:$hex", "fileIdx" to JSONObject.NULL,
            "behaviorHints" to mapOf("videoSize" to 1610612736L, "fileIdx" to 3))))
        assertEquals(RawHit(hex, "Movie.2020.1080p", 1.5, 0, 3), hinted)

        // An ftp URL with no infoHash gives no hit.
        assertNull(Scrapers.parseStremioStream(JSONObject(mapOf("title" to "x", "url" to "ftp://a/b"))))
    }
}
