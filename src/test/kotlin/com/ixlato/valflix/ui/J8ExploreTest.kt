package com.ixlato.valflix.ui

import com.ixlato.valflix.graph
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.host.Launcher

// Temporary exploration (j8), to be deleted.
@RunWith(RobolectricTestRunner::class)
class J8ExploreTest {
    private val graph = RuntimeEnvironment.getApplication().graph
    private fun setup() {
        val p = graph.prefs
        p["api.tmdb"] = "stub-tmdb-key"
        for ((k, v) in listOf("pm.key" to "stub-premiumize-key", "ad.key" to "stub-alldebrid-key", "tb.key" to "stub-torbox-key", "oc.key" to "stub-offcloud-key")) p[k] = v
        graph.easynews.signIn("stubuser", "stubpass")
        graph.usenet.save(1, "Stub", "https://indexer.stub.example", "stub-newznab-key")
        p["scraper.piratebay.on"] = true; p["scraper.torrentdownloads.on"] = true
    }
    @Test fun anime() { setup(); Launcher(java.io.File("/tmp/j8x/a")).start().press("down").press("down").press("right").press("enter").press("enter").press("enter").press("right").press("back").press("back") }
    fun movie() { setup(); Launcher(java.io.File("/tmp/j8x/m")).start().press("down").press("enter").press("enter").press("down").press("down") }
}
