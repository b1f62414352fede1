/*
 * Drives the sources screen through the Launcher host under Robolectric. Each test sets
 * preferences and presses keys from Home to the first card's sources list. It then checks the
 * texts on screen, toasts, the intent the player was started with, and the intents sent to other
 * apps. sources() must run first, because it starts the launcher. Later presses act on whatever
 * activity Launcher.front holds.
 */
package com.ixlato.valflix.ui

import android.content.Intent
import android.os.Looper
import com.ixlato.valflix.graph
import com.ixlato.valflix.player.PlaybackEvents
import com.ixlato.valflix.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.host.Launcher
import java.time.Duration

/** The sources screen's jobs through the launcher host, from Steel Horizon's Play with Premiumize linked (unless a test unlinks it). */
@RunWith(RobolectricTestRunner::class)
class SourcesJobsTest {
    /**
     * sources() writes into these preferences before starting the launcher, so the first screens
     * already see the keys and overrides.
     */
    private val prefs = RuntimeEnvironment.getApplication().graph.prefs
    /**
     * The top source's file name. The tests find it in the list, in the played URL, gone after a
     * failure, and in the last failed URL.
     */
    private val steel4k = "Steel.Horizon.2024.2160p.WEB-DL.DV.HDR.H265-STUB.mkv"

    /** Steel Horizon's sources (Home's first card, Play). */
    private fun sources(vararg set: Pair<String, Any>): Launcher {
        prefs["api.tmdb"] = "stub-tmdb-key"
        prefs["pm.key"] = "stub-premiumize-key"
        // Extra pairs are written after the default keys, so a test can override them, as blanking
        // pm.key does.
        set.forEach { (k, v) -> prefs[k] = v }
        // Down then enter opens Home's first card, and the second enter presses Play. Each press
        // settles the screen before returning.
        return Launcher().start().press("down").press("enter").press("enter")
    }

    /**
     * The cast fails if anything but the player is in front. A missing url extra gives an empty
     * string.
     */
    private fun Launcher.playerUrl() = (front as PlayerActivity).intent.getStringExtra("url").orEmpty()

    @Test
    fun findsListsPlaysAndDetailsOffersResumeAfterBack() {
        val l = sources()
        val texts = l.texts()
        // Each text is asserted on its own, so a failure reports which text is missing.
        for (t in listOf("Torrentio", "Zilean", "3 found · 2 shown\nChecked on PM", "4K", "Premiumize", steel4k, "HDR", "20.00 GB", "TORRENTIO", "402 seeds"))
            assertTrue(t, t in texts)
        l.press("enter")
        // Only the URL's prefix and its file-name suffix are pinned. The path between them is left
        // free.
        assertTrue(l.playerUrl().startsWith("https://media.stub.example/") && l.playerUrl().endsWith(steel4k))
        l.press("right")   // seeks 30 s forward
        // Moves the main looper's clock 40 s ahead, so time passes in the player before it is
        // left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        // The two backs leave the player and then the sources list. The screen reached must offer
        // resuming.
        l.press("back").press("back")
        assertTrue(l.texts().toString(), "Resume 1m" in l.texts())
    }

    @Test
    fun aSourceThatFailsIsDroppedWithItsToast() {
        // The 4K isn't cached on Offcloud; with uncached sources shown it is the second row.
        val l = sources("pm.key" to "", "oc.key" to "stub-offcloud-key", "play.hide_uncached" to false)
        // With uncached sources shown, the 4K row is listed and marked UNCACHED.
        assertTrue(steel4k in l.texts() && "UNCACHED" in l.texts())
        // Down moves to the second row, the uncached 4K, and enter tries to play it.
        l.press("down").press("enter")
        assertEquals("Your debrid couldn't play that one after all, so it's been removed. Try the next source.",
            ShadowToast.getTextOfLatestToast())
        // The failed source leaves the list, and no player is opened for it.
        assertFalse(steel4k in l.texts())
        assertFalse(l.front is PlayerActivity)
    }

    @Test
    fun anotherAppGetsTheChooserAndAskEveryTimeOffersBothPlayers() {
        // Player choice 1 sends the play request out of the app instead of opening the app's
        // player.
        val l = sources("play.player" to 1).press("enter")
        assertEquals(1, l.foreignIntents.size)
        // Mode 2 asks each time, so enter now shows a picker instead of playing.
        prefs.playerMode = 2
        l.press("enter")
        assertTrue("Play with" in l.texts() && "ValFlix Player" in l.texts())
        l.press("right").press("enter")   // "Another app"
        assertEquals(2, l.foreignIntents.size)
        // Each intent that left the app is a chooser wrapping a view intent for the source's URL.
        for (chooser in l.foreignIntents) {
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The wrapped intent sits under EXTRA_INTENT. The non-null assertion fails the test if
            // it is absent.
            @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertTrue(view.dataString!!.endsWith(steel4k))
        }
    }

    @Test
    fun aStreamThatFailsEndsThePlayerAndAutoplayFallsThroughToTheNext() {
        // An add-on whose debrid key is refused lists direct links that don't answer.
        val l = sources("pm.key" to "", "scraper.custom_addons" to "https://addon.stub.example/alldebrid=refused-key")
        l.press("enter")
        // The toast's wording after the prefix varies, so only its start is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Playback failed ("))
        assertTrue(PlaybackEvents.lastFailedUrl!!.endsWith(steel4k))
        // The failed stream closes the player, leaving the sources screen in front.
        assertFalse(l.front is PlayerActivity)

        prefs.autoplay = true
        l.press("back").press("enter")   // Play again: the best fails quietly, then the next, then none is left
        // The last failure is the 1080p file, showing that autoplay moved on past the 4K.
        assertTrue(PlaybackEvents.lastFailedUrl!!.endsWith("Steel.Horizon.2024.1080p.WEB-DL.x264-STUB.mkv"))
        assertEquals("None of the sources would play. Pick one from the list to see what's wrong.", ShadowToast.getTextOfLatestToast())
    }
}
