package com.ixlato.valflix.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import com.ixlato.valflix.graph
import com.ixlato.valflix.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.host.Launcher

/** A title's details through the launcher: header, play or resume, seasons, episodes, cast, more like this. */
@RunWith(RobolectricTestRunner::class)
class DetailsJobsTest {
    private val prefs = RuntimeEnvironment.getApplication().graph.prefs

    private fun start(): Launcher {
        prefs["api.tmdb"] = "stub-tmdb-key"
        return Launcher(echo = false).start()
    }

    private fun Launcher.keys(keys: String) = apply { keys.split(',').forEach { press(it) } }

    private fun Launcher.shows(vararg wanted: String) = apply {
        val on = texts()
        wanted.forEach { assertTrue("\"$it\" not in $on", it in on) }
    }

    @Test
    fun movieFromHomePlaysAndOpensMoreLikeThis() {
        // Up puts the focus on the Home tab (the first poster may hold it); Steel Horizon leads Trending.
        start().keys("up,down,enter").shows(
            "Movie  ·  2024  ·  PG-13  ·  2h 08m  ·  Action  ·  Science Fiction  ·  ★ 6.9",
            "The sky is falling. Catch it.",
            "When the orbital ring fails, a salvage pilot has one night to bring it back online.",
            "Play", "Ines Varga", "Cass Orlov", "Oona Brisk", "More Like This",
        ).keys("enter").shows("Steel Horizon", "Torrentio")
            // Back on the details, Play has the focus again; down to the cast, down to More Like This.
            .keys("back,down,down,enter").shows("Harvest season.", "Greta Sollen")
    }

    @Test
    fun showFromSearchResumesThenASeasonTwoEpisodeOpensSources() {
        prefs.saveProgress(prefs.progressKey(2001, 1, 2), 10 * 60_000L, 48 * 60_000L, "")
        prefs["pm.key"] = "stub-premiumize-key"
        val l = start().keys("up,right,right,right,right,down,text:valley,enter,enter").shows(
            "TV Show  ·  2022  ·  TV-14  ·  2 Seasons  ·  Drama  ·  Sci-Fi & Fantasy  ·  ★ 8.3",
            "Someone is listening.", "Resume S1 E2", "Season 1", "Season 2", "First Contact",
            "20%",   // S1 E2's card: its watch mark from the saved progress
        )
        l.keys("enter").shows("You stopped at 10m.").keys("enter").shows("Signal Valley", "S1 E2 · Static")
        // Play from beginning: the episode's source plays from the start.
        l.keys("back,enter,right,enter,enter")
        assertTrue((l.front as PlayerActivity).intent.getBooleanExtra("startOver", false))
        l.keys("back")
        // Play, then the Season 2 pill, then its first episode. The focused pill that isn't the selected
        // season keeps white text on its dark fill.
        l.keys("back,down,right")
        val pill = generateSequence(listOf(l.focusedNode()!!)) { it.flatMap { n -> n.children }.ifEmpty { null } }.flatten()
            .first { SemanticsActions.GetTextLayoutResult in it.config }
        val layout = ArrayList<TextLayoutResult>().also { pill.config[SemanticsActions.GetTextLayoutResult].action!!(it) }
        assertEquals(Color.White, layout.single().layoutInput.style.color)
        l.keys("enter").shows("Carrier Wave", "Dead Air", "Sideband")
        assertFalse("First Contact" in l.texts())
        l.keys("down,enter").shows("S2 E1 · Carrier Wave")
    }
}
