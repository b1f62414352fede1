/*
 * Runs PlayerActivity under Robolectric against a local JDK HttpServer that serves a 4-byte file,
 * and checks resume and progress saving through Prefs. The play helper stores a position for a
 * one-hour movie, starts the activity with url and tmdb extras, and waits until
 * PlaybackEvents.lastStartedUrl matches. The test then advances the main looper's clock to trigger
 * saves and the end of playback.
 */
package com.ixlato.valflix.player

import android.content.Intent
import android.os.Looper
import com.ixlato.valflix.graph
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/movie.mp4") { ex -> ex.sendResponseHeaders(200, 4); ex.responseBody.use { it.write(ByteArray(4)) } }
        start()
    }
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.graph.prefs

    @After fun stop() = server.stop(0)

    /** Plays movie [tmdb] from a stored position until the player is READY. */
    private fun play(tmdb: Int, storedMs: Long) = run {
        // 3_600_000 ms is one hour. The 3_000_000 used first is 50 minutes, under 92%, and the
        // later 3_400_000 is about 94%.
        prefs.saveProgress("m:$tmdb", storedMs, 3_600_000, "")
        // The tmdb id in the query makes each call's URL distinct, so a lastStartedUrl left by an
        // earlier play cannot end the wait early.
        val url = "http://127.0.0.1:${server.address.port}/movie.mp4?$tmdb"
        val activity = Robolectric.buildActivity(PlayerActivity::class.java,
            Intent(app, PlayerActivity::class.java).putExtra("url", url).putExtra("tmdb", tmdb)).setup().get()
        // Up to 200 rounds of 25 ms, about 5 s of real time, idling the main looper each round so
        // posted work runs.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (PlaybackEvents.lastStartedUrl == url) break
            Thread.sleep(25)
        }
        assertEquals(url, PlaybackEvents.lastStartedUrl)
        activity
    }

    /** The saver runs 10 s after onCreate, READY comes a few ms after it. */
    private fun assertSaved(ms: Long, key: String) {
        val (pos, dur) = prefs.getProgress(key)!!
        assertEquals(3_600_000L, dur)
        // The 500 ms tolerance absorbs the gap between the save time and READY.
        assertEquals(ms.toDouble(), pos.toDouble(), 500.0)
    }

    @Test fun resumesBefore92PercentAndRecordsProgressUntilTheEnd() {
        val activity = play(7, 3_000_000)
        // 3_000_000 ms shown as minutes:seconds is 50:00.
        assertEquals("Resuming from 50:00", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertSaved(3_010_000, "m:7") // resumed, then 10 s played
        // Ten more minutes carry 3_010_000 past the 3_600_000 end, so the last record has position
        // equal to duration and the activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertEquals(3_600_000L to 3_600_000L, prefs.getProgress("m:7"))
        assertTrue(activity.isFinishing)

        play(8, 3_400_000) // past 92%: starts from zero
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // 10_000 means playback began at zero and ran the 10 s to the first save.
        assertSaved(10_000, "m:8")
    }
}
