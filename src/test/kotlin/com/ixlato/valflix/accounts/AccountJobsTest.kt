/*
 * Runs the app under Robolectric through Launcher key presses against stub servers, covering
 * account linking for Trakt, Simkl and MDBList, the watchlist button and scrobbling when the
 * player closes. Tests share the application's graph and its prefs, and assertions check both the
 * screen texts and the account objects directly.
 */
package com.ixlato.valflix.accounts

import android.content.Intent
import com.ixlato.valflix.graph
import com.ixlato.valflix.player.PlayerActivity
import com.ixlato.valflix.tmdb.MediaType
import com.ixlato.valflix.ui.UiCache
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.host.Launcher
import stubs.servers.Media
import stubs.servers.StubServers

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val graph = app.graph

    // UiCache outlives the app between tests in one JVM, unlike on a device.
    @Before fun freshCache() = UiCache.clear()

    /** Presses [key] until the focused item shows [text]. */
    private fun Launcher.go(key: String, text: String): Launcher {
        // Gives up after eight presses; fail throws, so the return after it only satisfies the
        // return type.
        repeat(8) { if (text in focused()) return this; press(key) }
        fail("focus never reached $text: ${focused()}")
        return this
    }

    /** Lets the device run until [text] is on screen. */
    private fun Launcher.waitFor(text: String): Launcher {
        // Allows up to 30 settle rounds for loading before failing.
        repeat(30) { if (texts().any { text in it }) return this; settle() }
        fail("never shown: $text in ${texts()}")
        return this
    }

    /**
     * With tmdb the key is stored so Home loads, and the route runs Home, Library, Settings.
     * Without it, Enter on the welcome screen opens Settings, as StartTest shows.
     */
    private fun settingsRow(name: String, tmdb: Boolean = true): Launcher {
        if (tmdb) graph.prefs["api.tmdb"] = "stub-tmdb-key"
        val l = Launcher(echo = false).start()
        if (!tmdb) return l.press("enter").go("right", "Trakt").go("down", name)
        // Library shows its empty state while no account is linked.
        l.waitFor("Trending This Week").go("up", "Home").go("right", "Library").waitFor("Link Trakt, Simkl or MDBList")
        return l.go("right", "Settings").go("down", name)
    }

    /**
     * Two polls link the account: against the stub the first is pending and the second done, as
     * AccountRulesTest checks.
     */
    private fun linkTrakt() = runBlocking { graph.trakt.startDeviceLink()!!.run { poll(); poll() } }

    @Test
    fun traktLinksByDeviceCodeAndHomeAndLibraryShowItsRows() {
        val l = settingsRow("Trakt")
        assertTrue(l.texts().any { it.startsWith("Trakt and Simkl bring in Continue Watching") })
        // No poll call here: the account name appears and linked turns true through the screen's
        // own polling.
        l.press("enter").waitFor("trakt.tv/activate")
        assertTrue("Scan to approve" in l.texts())
        l.waitFor("Stub Viewer")
        assertTrue(graph.trakt.linked)
        assertFalse("Scan to approve" in l.texts())

        l.go("up", "Settings").go("left", "Library").waitFor("Continue Watching")
        assertTrue(l.texts().containsAll(listOf("Next Episode", "Movies in Progress", "S1 E3", "42%")))
        l.go("left", "Home").waitFor("Continue Watching")
        // Trakt's playback marks the card in Trending too.
        assertTrue(l.texts().containsAll(listOf("The Laughing Cartographer", "Trending This Week")))
        // Two cards show 42%: one in Continue Watching and the same title in Trending.
        assertEquals(2, l.texts().count { it == "42%" })
    }

    @Test
    fun simklSaysItNeedsItsClientIdThenLinksAndUnlinksAfterTheConfirm() {
        val l = settingsRow("Simkl", tmdb = false).press("enter")
        // Back closes the message before the client ID is stored.
        l.waitFor("Add your Simkl Client ID under Settings › API Keys first.").press("back")
        graph.prefs["api.simkl_id"] = "stub-simkl-id"
        l.press("enter").waitFor("simkl.com/pin").waitFor("Select to unlink")
        assertTrue(graph.simkl.linked)

        // Right then Enter confirms the unlink, after which the row reads Not linked.
        l.press("enter").waitFor("Unlink Simkl?").press("right").press("enter").waitFor("Not linked")
        assertFalse(graph.simkl.linked)
    }

    @Test
    fun mdblistLinksByKeyItsListsShowAndOneOpensAsAGrid() {
        val l = settingsRow("MDBList").press("enter").waitFor("Paste your MDBList API key")
        // Up moves to the key field, and the text: press types the key into it.
        l.press("up").press("text:stub-mdblist-key").press("enter").waitFor("stubviewer")
        assertTrue(graph.mdblist.linked)

        l.go("up", "Settings").go("left", "Home").waitFor("Stub Picks")
        l.go("right", "Library").waitFor("MDBList Lists")
        l.go("down", "Late Night").press("enter").waitFor("Signal Valley")
        assertTrue(l.texts().containsAll(listOf("Late Night", "Night Orchard")))
        // Nothing in the grid has the focus until the first key; its first title opens its details.
        l.press("down").press("enter").waitFor("Harvest season.")
    }

    @Test
    fun watchlistButtonAddsAndRemovesTheTitle() {
        StubServers.start()
        linkTrakt()
        graph.prefs["api.tmdb"] = "stub-tmdb-key"
        // Continue Watching leads Home, with Signal Valley's paused episode first.
        val l = Launcher(echo = false).start().waitFor("Continue Watching").press("enter").waitFor("Add to Watchlist")
        // Its episodes carry Trakt's marks: the next one after the watched two, in progress.
        assertTrue(l.texts().containsAll(listOf("Play S1 E3", "18%")))
        l.go("right", "Add to Watchlist").press("enter").waitFor("Remove from Watchlist")
        // Asks the account itself, so the test checks the change reached Trakt and not only the
        // button label.
        assertEquals(true, runBlocking { graph.trakt.inWatchlist(MediaType.TV, 2001) })
        l.press("enter").waitFor("Add to Watchlist")
        assertEquals(false, runBlocking { graph.trakt.inWatchlist(MediaType.TV, 2001) })
    }

    @Test
    fun leavingThePlayerScrobblesOnceAndNeverForATrailer() {
        StubServers.start()
        linkTrakt()
        val l = Launcher(echo = false).start()
        fun play(tmdb: Int, trailer: Boolean) {
            // Starts the player directly on the stub movie at 90%, with trailer choosing whether
            // this play may scrobble.
            l.front!!.startActivity(Intent(app, PlayerActivity::class.java).putExtra("url", Media.link("Movie.mkv", 4096))
                .putExtra("type", "movie").putExtra("tmdb", tmdb).putExtra("resumePct", 90f).putExtra("trailer", trailer))
            l.settle().press("back")
        }
        fun plays(tmdb: Int) = runBlocking { graph.trakt.row(RowKind.MOVIES_RECENT)!!.count { it.tmdbId == tmdb } }
        play(1005, trailer = false)
        // Scrobbling finishes after the player closes, so this waits up to 50 × 100 ms; the count
        // is asserted afterwards.
        repeat(50) { if (plays(1005) == 0) Thread.sleep(100) }
        l.settle()
        // Exactly one entry, so closing the player recorded the play only once.
        assertEquals(1, plays(1005))
        play(1004, trailer = true)
        // A fixed wait, since an absence gives nothing to poll for.
        Thread.sleep(1000)
        assertTrue(runBlocking { graph.trakt.playbackProgress()!! }.keys.none { it == "m:1004" })
    }
}
