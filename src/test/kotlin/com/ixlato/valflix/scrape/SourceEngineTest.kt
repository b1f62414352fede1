/*
 * Tests how SourceEngine filters and orders sources. The first test serves one canned streams JSON
 * from a local HTTP server, registered as the only add-on. It runs find with a Debrid whose fixed
 * cached set decides which info hashes count as cached. The second test gives sort hand-built
 * Source lists under each sortMode. Both tests share one Prefs on the Robolectric application, so
 * a setting written mid-test (size limit, hideUncached, sortMode) holds for every later step.
 */
package com.ixlato.valflix.scrape

import com.ixlato.valflix.core.Prefs
import com.ixlato.valflix.debrid.DebridService
import com.ixlato.valflix.debrid.TorBox
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SourceEngineTest {
    /**
     * checkCached ignores the hashes it is asked about and returns the fixed set, so the test
     * alone decides which sources are cached; linked switches whether a debrid account counts as
     * usable.
     */
    private class Debrid(override val linked: Boolean, val cached: Set<String>) : DebridService() {
        override val id = "fk"; override val name = "Fake"; override val short = "FK"
        override suspend fun status(): String? = null
        override fun unlink() {}
        override suspend fun checkCached(hashes: List<String>, q: ScrapeQuery) = cached
        override suspend fun resolve(source: Source, q: ScrapeQuery): String? = null
    }
    private val prefs = Prefs(RuntimeEnvironment.getApplication())
    /**
     * Builds a 40-character hash from one repeated letter, e.g. h('a') is forty 'a's, so each
     * stream gets a distinct, recognisable infoHash.
     */
    private fun h(c: Char) = c.toString().repeat(40)
    /**
     * The debrid list may be empty, as in the sort test; the scrapers, Easynews, Usenet and TorBox
     * all read the same shared prefs.
     */
    private fun engine(vararg debrids: DebridService) =
        SourceEngine(prefs, Scrapers(prefs, Easynews(prefs), Usenet(prefs)), debrids.toList(), TorBox(prefs))

    @Test fun `find keeps playable sources within size and quality limits`() {
        // Five streams carry info hashes and one carries only a direct URL with no size line; only
        // a (5 GB, cached) and the direct 720p are expected to pass with the default settings.
        val streams = listOf(h('a') to "Movie.2020.1080p.WEB\n💾 5 GB", h('b') to "Movie.2020.2160p.WEB\n💾 20 GB",
            h('c') to "Movie.2020.HDCAM\n💾 1 GB", h('d') to "Movie.2020.2160p.Remux\n💾 30 GB",
            h('e') to "Movie.S01E01.720p\n💾 1 GB", null to "Movie.2020.720p.WEB")
        val body = JSONObject(mapOf("streams" to streams.map { (hash, title) ->
            if (hash != null) mapOf("title" to title, "infoHash" to hash) else mapOf("title" to title, "url" to "http://127.0.0.1/d.mkv")
        })).toString().toByteArray()
        // Port 0 lets the system pick a free port, read back below through srv.address.port; the
        // one context at "/" answers every path, manifest included, with the same body.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/") { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
        srv.start()
        try {
            val cachedOn = engine(Debrid(true, setOf(h('a'), h('c'), h('d'))))
            // With every built-in scraper off, the local add-on is the only source of streams.
            BUILT_IN_SCRAPERS.forEach { cachedOn.scrapers.setEnabled(it, false) }
            cachedOn.scrapers.setCustomAddons(listOf("http://127.0.0.1:${srv.address.port}/manifest.json"))
            // A limit of 25 puts d's 30 GB over it and leaves b's 20 GB under; d is the one source
            // counted in hiddenBySize.
            prefs["size.movie_max"] = "25"
            val q = ScrapeQuery("tt1", true)
            val r = runBlocking { cachedOn.find(q) }
            assertEquals(listOf("Movie.2020.1080p.WEB", "Movie.2020.720p.WEB"), r.sources.map { it.name })
            // noDebrid is false because the debrid here is linked, even though b and e are not in
            // its cached set.
            assertEquals(listOf(5, 1, false), listOf(r.totalFound, r.hiddenBySize, r.noDebrid))
            // With uncached sources shown, b (2160p, 20 GB, not cached) joins, and it is expected
            // after both the cached a and the direct-URL source.
            prefs.hideUncached = false
            assertEquals(listOf("Movie.2020.1080p.WEB", "Movie.2020.720p.WEB", "Movie.2020.2160p.WEB"),
                runBlocking { cachedOn.find(q) }.sources.map { it.name })
            // With an unlinked debrid that caches nothing, only the direct-URL stream survives and
            // noDebrid is reported.
            val none = runBlocking { engine(Debrid(false, emptySet())).find(q) }
            assertEquals(listOf("Movie.2020.720p.WEB"), none.sources.map { it.name })
            assertEquals(true, none.noDebrid)
        } finally { srv.stop(0) }
    }

    @Test fun `sort puts direct and cached first, then orders by the chosen mode`() {
        // Name and id are both n; cached marks the source as cached on "fk", and url sets
        // directUrl.
        fun src(n: String, q: String, gb: Double, seeds: Int, cached: Boolean = false, url: String? = null) =
            Source(n, n, "P", gb, seeds, q, emptyList(), cachedOn = if (cached) setOf("fk") else emptySet(), directUrl = url)
        val list = listOf(src("s1", "720p", 8.0, 50), src("s2", "4K", 20.0, 5), src("s3", "1080p", 2.0, 10, cached = true),
            src("s4", "720p", 5.0, 0, url = "http://x"), src("s5", "4K", 30.0, 1))
        val e = engine()
        // In each mode the cached s3 and direct s4 lead, but the mode also orders that pair: mode
        // 0 puts 1080p s3 before 720p s4 and the 30 GB 4K s5 before the 20 GB s2. Mode 1 goes by
        // size (5 before 2, then 30, 20, 8). Mode 2 goes by seeds (10 before 0, then 50, 5, 1).
        mapOf(0 to "s3 s4 s5 s2 s1", 1 to "s4 s3 s5 s2 s1", 2 to "s3 s4 s1 s2 s5").forEach { (mode, want) ->
            prefs.sortMode = mode
            // The "mode $mode" message names which mode failed.
            assertEquals("mode $mode", want, e.sort(list).joinToString(" ") { it.name })
        }
    }
}
