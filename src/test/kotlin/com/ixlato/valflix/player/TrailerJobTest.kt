/*
 * Walks the launcher from Home to a title's details and its Trailer button. It then checks the
 * extras of the PlayerActivity that opens, and that playing a trailer leaves no progress record.
 */
package com.ixlato.valflix.player

import android.os.Looper
import com.ixlato.valflix.graph
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.host.Launcher

@RunWith(RobolectricTestRunner::class)
class TrailerJobTest {
    @Test fun trailerButtonPlaysTheTrailerWithoutSavingProgress() {
        val prefs = RuntimeEnvironment.getApplication().graph.prefs
        // The key is put in prefs before start(), so it is already there when the launcher loads
        // Home.
        prefs["api.tmdb"] = "stub-tmdb-key"
        val launcher = Launcher().start().press("down").press("enter") // Home's first poster (Steel Horizon) opens its details
        assertTrue("Trailer" in launcher.texts())

        // One step right from the focused button reaches Trailer, and enter opens the player,
        // which becomes launcher.front.
        launcher.press("right").press("enter")
        val player = launcher.front as PlayerActivity
        assertTrue(player.intent.getBooleanExtra("trailer", false))
        // Its first trailer key's 1080p video-only stream with the audio stream, not the watch page.
        assertEquals("https://media.stub.example/trailer/StlHorizn01/1080.mp4", player.intent.getStringExtra("url"))
        assertEquals("https://media.stub.example/trailer/StlHorizn01/audio.m4a", player.intent.getStringExtra("audioUrl"))
        // lastStartedUrl confirms the player actually started the video url from its intent, not
        // only received it.
        assertEquals(player.intent.getStringExtra("url"), PlaybackEvents.lastStartedUrl)

        // Playing through 11 s gives a timed save its chance, and pressing back gives a save on
        // exit its chance; allProgress must still be empty after both.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)) // past the first progress save
        launcher.press("back")
        assertTrue(prefs.allProgress().isEmpty())
    }
}
