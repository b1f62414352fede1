/*
 * Resolves Sources through each debrid service in the app graph, and through the source engine,
 * checking that the result is a URL matching the file pattern. JUnit builds a new instance for
 * each test, so init starts StubServers and stores keys for pm, ad, tb and oc before every test.
 * rd has no key here, so the first test links it by device code. The cached and uncached Sources
 * differ in hash and name, and that difference decides what a service can return.
 */
package com.ixlato.valflix.debrid

import com.ixlato.valflix.graph
import com.ixlato.valflix.scrape.ScrapeQuery
import com.ixlato.valflix.scrape.Source
import com.ixlato.valflix.scrape.SourceKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.StubServers

/** Resolving a source through each service of the stand-in servers, to a link of the media host. */
@RunWith(RobolectricTestRunner::class)
class ResolveTest {
    private val graph = RuntimeEnvironment.getApplication().graph
    private val q = ScrapeQuery("tt9000102", true, title = "Steel Horizon", year = 2024)
    // Cached on every service, and on none.
    private val cached = Source("9a50f8a8e9bb8bdb5eba456bf92d5d98065e5751", "Steel.Horizon.2024.1080p.WEB-DL.x264-STUB", "Torrentio", 5.8, 958, "1080p", emptyList())
    private val uncached = Source("f75143a5f61debc267b0bc8d3b1939a9b4ddbe45", "Steel.Horizon.2024.HDCAM.x264-STUB", "Torrentio", 1.4, 71, "CAM", emptyList())
    /**
     * A regex rather than a literal: sixteen hex characters match a path segment that varies, and
     * the dots are escaped.
     */
    private val file = "https://media.stub.example/[0-9a-f]{16}/Steel\\.Horizon\\.2024\\.1080p\\.WEB-DL\\.x264-STUB\\.mkv"

    /**
     * The URL is used as the assertion message, and a null URL fails because null?.matches yields
     * null, not true.
     */
    private fun assertMedia(url: String?) = assertEquals(url, true, url?.matches(Regex(file)))

    init {
        StubServers.start()
        graph.prefs["pm.key"] = "stub-premiumize-key"
        graph.prefs["ad.key"] = "stub-alldebrid-key"
        graph.prefs["tb.key"] = "stub-torbox-key"
        graph.prefs["oc.key"] = "stub-offcloud-key"
    }

    @Test
    fun eachDebridResolvesACachedTorrentToItsVideo() = runBlocking {
        // The cast gives direct access to startDeviceLink; rd must be linked here before the loop,
        // since init stores no key for it.
        val rd = graph.debrids.first { it.id == "rd" } as RealDebrid
        val code = rd.startDeviceLink()!!
        code.poll(); code.poll()   // approved at the second poll
        // Every service, rd included, must yield a media URL for the cached source.
        for (svc in graph.debrids) assertMedia(svc.resolve(cached, q))
        // Not cached: nothing to play (Real-Debrid and TorBox would wait for the download first).
        for (id in listOf("pm", "ad", "oc")) assertNull(id, graph.debrids.first { it.id == id }.resolve(uncached, q))
        // A cached season pack without the asked episode: nothing to play, not another episode.
        val pack = Source("0a2123e7cefa30c14d732f64cb79abcc4b9db165", "Signal.Valley.S01.1080p.WEB-DL.x264-STUB", "Torrentio", 5.3, 310, "1080p", emptyList())
        assertNull(graph.debrids.first { it.id == "oc" }.resolve(pack, ScrapeQuery("tt9100201", false, 1, 5, "Signal Valley", 2022)))
    }

    @Test
    fun directEasynewsAndNzbSourcesResolveThroughTheirOwnPaths() = runBlocking {
        // graph.sources chooses a path from the source's fields and returns the URL paired with
        // the label of whoever resolved it.
        val engine = graph.sources
        // A source carrying directUrl comes back unchanged, labelled with its provider, without
        // going through any service.
        assertEquals("https://x.example/a.mkv" to "Add-on", engine.resolve(uncached.copy(provider = "Add-on", directUrl = "https://x.example/a.mkv"), q))
        // Sign-in comes first; search then returns a result whose url becomes the link of an
        // EASYNEWS source.
        graph.easynews.signIn("stubuser", "stubpass")
        val dl = graph.easynews.search("Steel Horizon 2024 1080p", 15)!!.single().url   // a members.easynews.com/dl/… link
        val easynews = engine.resolve(uncached.copy(kind = SourceKind.EASYNEWS, link = dl), q)!!
        assertMedia(easynews.first)
        assertEquals("Easynews", easynews.second)
        // An NZB link built from the cached hash is resolved through TorBox, as the returned label
        // shows.
        val nzb = uncached.copy(kind = SourceKind.NZB, link = "https://indexer.stub.example/api?t=get&id=${cached.hash}")
        val viaTorBox = engine.resolve(nzb, q)!!
        assertMedia(viaTorBox.first)
        assertEquals("TorBox", viaTorBox.second)
    }
}
