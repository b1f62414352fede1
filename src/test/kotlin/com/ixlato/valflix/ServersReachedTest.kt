package com.ixlato.valflix

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.StubServers

@RunWith(RobolectricTestRunner::class)
class ServersReachedTest {
    @Test
    fun homeShelvesComeFromTheCatalogThroughTheAppsOwnTmdb() = runBlocking {
        StubServers.start()
        val graph = RuntimeEnvironment.getApplication().graph
        graph.prefs["api.tmdb"] = "stub-tmdb-key"

        val shelves = graph.tmdb.shelves(graph.tmdb.homeShelves)

        assertEquals(graph.tmdb.homeShelves.map { it.first }, shelves.map { it.title })
        assertEquals(listOf("Steel Horizon", "Harbor Lights", "Paper Moons", "The Laughing Cartographer", "Night Orchard", "Deep Current"),
            shelves.first { it.title == "Popular Movies" }.items.map { it.title })
    }
}
