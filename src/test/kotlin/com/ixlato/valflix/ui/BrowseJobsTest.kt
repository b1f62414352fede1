package com.ixlato.valflix.ui

import com.ixlato.valflix.graph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.host.Launcher

/** Browse and search through the launcher host: tabs, the Home shelves and hero, search, back. */
@RunWith(RobolectricTestRunner::class)
class BrowseJobsTest {
    private val graph = RuntimeEnvironment.getApplication().graph

    private fun start(): Launcher {
        graph.prefs["api.tmdb"] = "stub-tmdb-key"
        UiCache.clear()
        return Launcher().start()
    }

    private fun Launcher.keys(keys: String) = apply { keys.split(',').forEach { press(it) } }

    private fun Launcher.shows(vararg texts: String) = apply {
        val on = texts()
        texts.forEach { t -> assertTrue("\"$t\" not in $on", on.any { t in it }) }
    }

    @Test
    fun homeRowsHeroWatchMarksAndFocusReturn() {
        graph.prefs.saveProgress("m:1001", 45_000, 100_000, "") // Harbor Lights, 45% watched
        val l = start()
        // Continue Watching leads (from saved progress); the hero has the first card's details.
        l.shows("Continue Watching", "Trending This Week", "Movie  ·  2023  ·  PG-13  ·  1h 52m")
        // The progress shows on the Continue card and, as the movie's watch mark, on its Trending card.
        assertEquals(2, l.texts().count { it == "45%" })
        // The other sections' shelves were loaded in the background.
        graph.tmdb.movieShelves.take(1).plus(graph.tmdb.tvShelves.take(1))
            .forEach { assertNotNull(it.first, UiCache.get("tmdb:${it.second}")) }
        // Down moves to the next row, right along it; the hero follows the focused card.
        l.keys("down").shows("Movie  ·  2024  ·  PG-13  ·  2h 08m")
        l.keys("right").shows("TV Show  ·  2022  ·  TV-14  ·  2 Seasons")
        l.keys("enter").shows("Someone is listening.")
        // Back returns to Home with the opened card focused again.
        l.keys("back").shows("Trending This Week", "TV Show  ·  2022  ·  TV-14  ·  2 Seasons")
        l.keys("up").shows("Movie  ·  2023  ·  PG-13  ·  1h 52m")
    }

    @Test
    fun focusAlongTabsSelectsEachAndBackGoesHomeThenOut() {
        val l = start().keys("up")
        l.keys("right").shows("Trending Movies")
        l.keys("right").shows("Trending Shows")
        l.keys("right").shows("Your Library")
        l.keys("right").shows("Type to search")
        l.keys("right").shows("API Keys")
        l.keys("back").shows("Trending This Week")
        val main = l.front!!
        l.press("back")
        assertTrue(main.isFinishing)
    }

    @Test
    fun searchShowsPosterGridOpensTitleAndKeepsQuery() {
        val l = start().keys("up,right,right,right,right,down,text:signal")
        assertEquals(listOf("signal", "Signal Valley"), l.texts().filter { it !in TABS })
        l.keys("down,enter").shows("Someone is listening.")
        // Back returns to Search with its query and results; more text matches nothing.
        l.keys("back").shows("signal", "Signal Valley")
        l.keys("up,up,text:zzz").shows("No results for \u201c")
    }
}
