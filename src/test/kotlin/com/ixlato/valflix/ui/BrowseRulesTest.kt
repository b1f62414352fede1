/*
 * Tests browse rules as plain functions rather than through screens. Rows.layout returns ordered
 * (row id, on) pairs for a Section, built from the graph's TMDb shelf lists. computeLayout turns a
 * screen size in dp, a TV flag, a card size and a poster flag into edge padding, card width and
 * branch flags. UiCache.get answers by entry age. Each expected card width equals width minus one
 * edge minus the gaps, divided by cards per row.
 */
package com.ixlato.valflix.ui

import com.ixlato.valflix.graph
import com.ixlato.valflix.tmdb.Shelf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Browse rules: each section's default rows, the screen layout's two branches, the shelf cache's expiry. */
@RunWith(RobolectricTestRunner::class)
class BrowseRulesTest {
    @Test
    fun sectionDefaultRows() {
        val graph = RuntimeEnvironment.getApplication().graph
        // Shelf definitions are pairs whose second value is the key, so each becomes the row id
        // "tmdb:<key>" as layout names it.
        fun tmdb(defs: List<Pair<String, String>>) = defs.map { "tmdb:${it.second}" }
        // on and off split one layout by its switch and keep its order, so each assertion checks
        // both membership and position.
        fun on(s: Section) = Rows.layout(graph, s).filter { it.second }.map { it.first }
        fun off(s: Section) = Rows.layout(graph, s).filterNot { it.second }.map { it.first }
        val home = tmdb(graph.tmdb.homeShelves)
        // Home's first TMDb shelf comes right after continue, and the remaining shelves follow
        // mdblist.
        assertEquals(listOf("continue", home[0], "shows_next", "watchlist_movies", "watchlist_shows",
            "recs_movies", "recs_shows", "mdblist") + home.drop(1), on(Section.HOME))
        assertEquals(listOf("movies_progress", "movies_recent", "shows_recent"), off(Section.HOME))
        assertEquals(listOf("movies_progress", "movies_recent", "watchlist_movies") + tmdb(graph.tmdb.movieShelves) + "recs_movies", on(Section.MOVIES))
        assertEquals(listOf("continue", "shows_next", "shows_recent", "watchlist_shows", "recs_shows", "mdblist"), off(Section.MOVIES))
        assertEquals(listOf("shows_next", "shows_recent", "watchlist_shows") + tmdb(graph.tmdb.tvShelves) + "recs_shows", on(Section.TV))
        assertEquals(listOf("continue", "movies_progress", "movies_recent", "watchlist_movies", "recs_movies", "mdblist"), off(Section.TV))
        // The Library offers only the personal rows, all on, and no MDBList row.
        assertEquals(listOf("continue", "shows_next", "movies_progress", "watchlist_movies", "watchlist_shows",
            "movies_recent", "shows_recent", "recs_movies", "recs_shows"), on(Section.LIBRARY))
        assertEquals(emptyList<String>(), off(Section.LIBRARY))
    }

    @Test
    fun phoneLayoutOnlyOffTvBelow600dp() {
        // 400 dp wide, not a TV: below 600 dp, so the phone branch with a 16 dp edge.
        val phone = computeLayout(400, 800, tv = false, cardSize = 0, posters = true)
        assertTrue(phone.isPhone && !phone.isTv && phone.posters)
        assertEquals(16f, phone.edge.value, 0.01f)
        assertEquals(140f, phone.cardWidth.value, 0.01f) // (400 - 16 - 2 × 10) / 2.6
        // A narrow TV and a wide non-TV screen both take the large-screen branch.
        assertFalse(computeLayout(500, 300, tv = true, cardSize = 0, posters = false).isPhone)
        // 800 dp wide is past 600 dp, so neither phone nor TV.
        val tablet = computeLayout(800, 1280, tv = false, cardSize = 0, posters = false)
        assertFalse(tablet.isPhone || tablet.isTv)
    }

    @Test
    fun tvLayoutScalesWithWidthWithinLimits() {
        val tv = computeLayout(960, 540, tv = true, cardSize = 0, posters = false)
        // At 960 dp on a TV the edge is 48, the unscaled value the other TV numbers are multiples
        // of.
        assertEquals(48f, tv.edge.value, 0.01f)
        // 960 − 48 − 96 = 816, and 816 / 6.3 ≈ 129.52.
        assertEquals(129.52f, tv.cardWidth.value, 0.01f) // (960 - 48 - 6 × 16) / 6.3
        // Scale stops at 1.6 (and 0.85); the largest card size shows 4.3 cards per row.
        val big = computeLayout(3840, 2160, tv = true, cardSize = 2, posters = false)
        // 76.8 = 48 × 1.6, the capped scale, even though 3840 dp is four times 960; the gaps
        // become 16 × 1.6 = 25.6.
        assertEquals(76.8f, big.edge.value, 0.01f)
        assertEquals(851.35f, big.cardWidth.value, 0.01f) // (3840 - 76.8 - 4 × 25.6) / 4.3
        // At 500 dp the scale bottoms out at 0.85: 48 × 0.85 = 40.8.
        assertEquals(40.8f, computeLayout(500, 300, tv = true, cardSize = 0, posters = false).edge.value, 0.01f)
    }

    @Test
    fun uiCacheEntryIsStaleOnceMaxAgeOld() {
        val shelves = listOf(Shelf("Row", emptyList()))
        UiCache.put("test:row", shelves)
        // Without maxAgeMs the fresh entry comes back.
        assertEquals(shelves, UiCache.get("test:row"))
        // A max age of 0 makes even a just-stored entry stale.
        assertNull(UiCache.get("test:row", maxAgeMs = 0))
        // Sleeping 20 ms makes the entry older than the 10 ms limit checked next.
        Thread.sleep(20)
        assertNull(UiCache.get("test:row", maxAgeMs = 10))
        // A key never stored reads as null, the same answer as a stale one.
        assertNull(UiCache.get("test:none"))
    }
}
