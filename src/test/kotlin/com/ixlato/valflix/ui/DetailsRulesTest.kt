/*
 * Tests the rules behind the details page's play buttons directly, against progress saved in the
 * application's shared prefs. resumePointFor picks between a saved position and a watched percent.
 * playTargetFor returns (season, episode, resume) from saved progress or watch marks, and null for
 * a movie. The last test hands a target to playShow with a Nav over a local screen stack, then
 * reads which episode the pushed Sources screen holds.
 */
package com.ixlato.valflix.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.ixlato.valflix.graph
import com.ixlato.valflix.tmdb.Details
import com.ixlato.valflix.tmdb.MediaItem
import com.ixlato.valflix.tmdb.MediaType
import com.ixlato.valflix.tmdb.SeasonInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.StubServers

/** The rules the details page's jobs rest on: resume point and the show's play target. */
@RunWith(RobolectricTestRunner::class)
class DetailsRulesTest {
    private val graph = RuntimeEnvironment.getApplication().graph
    private val movie = MediaItem(MediaType.MOVIE, 1001, "Harbor Lights")
    private val show = MediaItem(MediaType.TV, 2001, "Signal Valley")
    /**
     * The season list that both playTargetFor and details receive.
     */
    private val seasons = listOf(SeasonInfo(1, "Season 1", 3, null), SeasonInfo(2, "Season 2", 3, null))
    /**
     * Nav pushes onto this list, so after playShow its last element is the screen that was opened.
     */
    private val stack = mutableStateListOf<Screen>(Screen.Main)

    /**
     * Only the item and seasons are meaningful; every other Details field is left empty or zero.
     */
    private fun details(item: MediaItem) =
        Details(item, "tt0", 0, emptyList(), null, "", "", null, seasons, emptyList(), emptyList(), "")

    @Test
    fun resumePointTakesTheSavedPositionElseTheWatchedPercent() {
        val key = graph.prefs.progressKey(movie.id, null, null)
        graph.prefs.saveProgress(key, 40 * 60_000L, 45 * 60_000L, "")
        // 40 of 45 minutes is about 89%, over a minute and under 92%, so the saved position itself
        // is the resume point.
        assertEquals(ResumePoint(40 * 60_000L, null), resumePointFor(graph, movie, null))
        graph.prefs.saveProgress(key, 50_000L, 100_000L, "")   // under a minute: the watch mark's 50%
        assertEquals(ResumePoint(null, 50f), resumePointFor(graph, movie, null))
        // 44 of 45 minutes is about 98%.
        graph.prefs.saveProgress(key, 44 * 60_000L, 45 * 60_000L, "")   // past 92%: from the start
        assertNull(resumePointFor(graph, movie, null))
    }

    @Test
    fun playTargetResumesTheSavedEpisodeElseFollowsTheWatchMarks() {
        // With no marks and no progress the target is S1 E1, not a resume.
        assertEquals(Triple(1, 1, false), playTargetFor(graph, show, emptySet(), seasons))
        // Specials (season 0) don't count; the highest watched episode is 2:1.
        assertEquals(Triple(2, 2, false), playTargetFor(graph, show, setOf("1:3", "2:1", "0:9"), seasons))
        graph.prefs.saveProgress(graph.prefs.progressKey(show.id, 1, 2), 10 * 60_000L, 60 * 60_000L, "")
        // Saved progress on S1 E2 overrides the marks and sets the resume flag.
        assertEquals(Triple(1, 2, true), playTargetFor(graph, show, setOf("1:3", "2:1"), seasons))
        // A movie has no episode target.
        assertNull(playTargetFor(graph, movie, emptySet(), seasons))
    }

    @Test
    fun aFinishedSeasonFinalePlaysTheNextSeasonsFirstEpisode() {
        StubServers.start()
        graph.prefs["api.tmdb"] = "stub-tmdb-key"
        // 58 of 60 minutes is about 97%, so the finale counts as finished and the target steps
        // past it to (1, 4).
        graph.prefs.saveProgress(graph.prefs.progressKey(show.id, 1, 3), 58 * 60_000L, 60 * 60_000L, "")
        val target = playTargetFor(graph, show, emptySet(), seasons)
        assertEquals(Triple(1, 4, false), target)
        runBlocking {
            playShow(target, this, graph, show, Nav(stack), details(show), mutableStateOf(null))
        }
        // playShow turns the out-of-range (1, 4) into season 2 episode 1 on the Sources screen it
        // pushes.
        val episode = (stack.last() as Screen.Sources).episode
        assertEquals(2 to 1, episode?.let { it.season to it.number })
    }
}
