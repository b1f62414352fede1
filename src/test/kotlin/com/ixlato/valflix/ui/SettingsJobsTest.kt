/*
 * Drives each Settings row through a Launcher host with remote key presses, then checks the row's
 * shown value and the effect elsewhere. Effects are read from what the sources screen lists, the
 * player's settings, Home's rows and the prefs or graph components. The helpers chain: settings
 * reaches a section through the sidebar, to presses one key until a row is focused, and home and
 * sources go back to Home and open the first title's sources. Each press assumes the focus where
 * the previous one left it, so a change to a screen's order or default focus shifts every later
 * step. The Robolectric application's graph and prefs are shared across steps.
 */
package com.ixlato.valflix.ui

import androidx.media3.common.Player
import com.ixlato.valflix.graph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.host.Launcher

/** Settings (issue 12): each row through the remote, and its effect where the app uses it. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val graph = RuntimeEnvironment.getApplication().graph
    private val prefs = graph.prefs
    @Before fun freshCache() = UiCache.clear()  // each test is a new process

    /** The focused row's value (its last text). */
    private val Launcher.value get() = focused().last()
    /**
     * Checks before each press, so a row that is already focused returns at once; after 30 presses
     * the error names the texts that hold the focus.
     */
    private fun Launcher.to(title: String, key: String = "down"): Launcher {
        repeat(30) { if (focused().firstOrNull() == title) return this; press(key) }
        throw AssertionError("$title not reached; focus on ${focused()}")
    }
    /** From the sidebar: opens [name] and focuses its first row. */
    private fun Launcher.section(name: String, key: String = "down") = to(name, key).press("enter").to("Accounts", "up").press("right")
    /** From Welcome or Home: the Settings tab, then [section] through the sidebar. */
    private fun Launcher.settings(section: String): Launcher {
        // "Open Settings" is on screen only on the Welcome page, where enter and down reach
        // Settings; otherwise focus climbs to the Home tab and moves right to Settings.
        if ("Open Settings" in texts()) press("enter").press("down") else to("Home", "up").to("Settings", "right")
        return press("down").press("left").section(section)
    }
    /** In an input dialog (Cancel focused): types into the field and submits. */
    private fun Launcher.type(text: String) = press("up").press("text:$text").press("enter")
    /** Back on Home (first card focused). */
    private fun Launcher.home() = press("back").press("down").press("down")
    /** The first title's sources screen: each scraper run, with its count after it. */
    private fun Launcher.sources() = home().press("enter").press("enter").texts()
    /**
     * The TMDb key makes Home load its shelves; tests that call Launcher().start() directly begin
     * on Welcome instead.
     */
    private fun start(): Launcher { prefs["api.tmdb"] = "stub-tmdb-key"; return Launcher().start() }

    @Test
    fun sidebarAndPhoneChipsSwitchSections() {
        // The default host takes the TV route through the sidebar; the w400dp-h800dp start gives
        // the phone layout, whose section chips are reached with left.
        val tv = Launcher().start().settings("Debrid").texts()
        assertTrue(tv.containsAll(listOf("DEBRID SERVICES", "Real-Debrid")) && "Trakt" !in tv)
        val phone = Launcher().start("w400dp-h800dp").press("enter").press("down").press("down").to("Debrid", "left").press("enter").texts()
        assertTrue(phone.containsAll(listOf("DEBRID SERVICES", "Real-Debrid")) && "Trakt" !in phone)
    }

    @Test
    fun scraperAndAnimeOnlyTogglesChangeWhatIsSearched() {
        // Comet is switched off, and Nyaa's anime-only switch is off, so Nyaa runs for this
        // non-anime title while Comet does not.
        val l = start().settings("Scrapers").to("Comet").press("enter")
        assertEquals("Off", l.value)
        assertEquals("Off", l.to("Nyaa: only for anime").press("enter").value)
        val s = l.sources()
        assertTrue(s.containsAll(listOf("Torrentio", "Nyaa")) && "Comet" !in s)
    }

    @Test
    fun serverRowCyclesAndItsCustomSlotTakesAUrl() {
        // Enter on a server row moves to the next instance; on Torrentio's row it reaches the
        // custom slot, whose dialog refuses empty text.
        val l = start().settings("Scrapers").to("Comet server").press("enter")
        assertEquals("comet.stremio.ru", l.value)
        l.to("Torrentio server", "up").press("enter").type("")
        assertTrue("Enter a URL first." in l.texts())
        assertEquals("Custom: https://mine.stub.example", l.press("text:https://mine.stub.example").press("enter").value)
        // No server answers there; Comet's other instance does.
        val s = l.sources()
        // Each count follows its scraper's name: 0 from the custom URL, 3 from Comet's other
        // instance.
        assertEquals("0", s[s.indexOf("Torrentio") + 1])
        assertEquals("3", s[s.indexOf("Comet") + 1])
    }

    @Test
    fun nyaaCategoryIsPicked() {
        // Two downs in the category picker land on "Anime · all", stored as "1_0".
        val l = Launcher().start().settings("Scrapers").to("Nyaa category").press("enter").press("down").press("down").press("enter")
        assertEquals("Anime · all", l.value)
        assertEquals("1_0", graph.scrapers.nyaaCategory)
    }

    @Test
    fun easynewsSignsInSearchesAndSignsOut() {
        // The account row asks for the username and then the password; the rejected pair leaves an
        // error, and back then enter reopens the dialog.
        val l = start().settings("Scrapers").to("Easynews account").press("enter").type("stubuser").type("wrong")
        assertTrue("Easynews didn't accept that username and password." in l.texts())
        l.press("back").press("enter").type("stubuser").type("stubpass")
        assertEquals("stubuser", l.value)
        // Signing in turns Search Easynews on by itself.
        assertEquals("On", l.to("Search Easynews").value)
        assertTrue("Easynews" in l.sources())
        l.press("back").press("back").settings("Scrapers").to("Search Easynews").press("enter")
        assertEquals("Off", l.value)
        // In the account dialog, right then enter signs out, which clears the row and leaves
        // Easynews unconfigured.
        l.to("Easynews account", "up").press("enter").press("right").press("enter")
        assertEquals("Not set", l.value)
        assertFalse(graph.easynews.configured)
    }

    @Test
    fun usenetIndexerIsAddedEditedSwitchedAndRemoved() {
        prefs["tb.key"] = "stub-torbox-key"  // Usenet plays through TorBox
        // The row asks for the indexer address and then its API key.
        val l = start().settings("Scrapers").to("Indexer 1").press("enter").type("https://indexer.stub.example")
            .type("wrong-key")
        assertTrue("The indexer didn't accept that API key." in l.texts())
        l.press("back").press("enter").type("https://indexer.stub.example").type("stub-newznab-key")
        // Once saved, the focused row reads name, host and switch state.
        assertEquals(listOf("Indexer", "indexer.stub.example", "On"), l.focused())
        assertTrue("Usenet" in l.sources())
        l.press("back").press("back").settings("Scrapers").to("Indexer").press("enter").press("down").press("enter")  // Turn off
        assertEquals("Off", l.value)
        l.press("enter").press("down").press("down").press("enter").press("up").press("enter").press("up").press("enter")  // Change: same address and key
        assertEquals("On", l.value)
        // Removing the indexer turns the row back into an Add slot.
        l.press("enter").to("Remove").press("enter")
        assertEquals("Add", l.value)
        l.to("Search Usenet", "up").press("enter")
        assertEquals("Off", l.value)
        // After removal the numbered Indexer 1 row is gone.
        assertFalse("Indexer 1" in l.texts())
    }

    @Test
    fun addonAddedIsSearchedAndRemovedAfterTheConfirm() {
        val l = start().settings("Scrapers").to("Add a Stremio add-on").press("enter").type("https://addon.stub.example")
        assertTrue("ADDON" in l.sources())
        // Right then enter confirms the removal, and the stored add-on list ends empty.
        l.press("back").press("back").settings("Scrapers").to("addon.stub.example").press("enter").press("right").press("enter")
        assertFalse("addon.stub.example" in l.texts())
        assertEquals(emptyList<String>(), graph.scrapers.customAddons())
    }

    @Test
    fun cyclingRowsChangeWhatTheSourcesScreenListsAndHowItPlays() {
        prefs["pm.key"] = "stub-premiumize-key"
        // Enter moves the timeout to 30 seconds; left goes back to the sidebar, and the section
        // list keeps its scroll.
        val l = start().settings("Scrapers").to("Scraper timeout").press("enter")
        assertEquals("30 seconds", l.value)
        l.press("left").section("Sources & Playback", "up").to("Player", "up").press("enter")  // the list keeps its scroll
        assertEquals("Another app", l.value)
        assertEquals("On", l.to("Autoplay").press("enter").value)
        assertEquals("Off", l.to("Hide uncached sources").press("enter").value)
        assertEquals("Size", l.to("Sort by").press("enter").value)
        assertEquals("Hidden", l.to("1080p").press("enter").value)
        assertEquals("Shown", l.to("CAM").press("enter").value)
        // The row values land in prefs: 30 seconds, and sort mode 1, the Size choice.
        assertEquals(listOf(30, 1), listOf(prefs.scrapeTimeout, prefs.sortMode))
        // Steel Horizon lists its uncached HDCAM and not its 1080p, and the best goes to another app at once.
        val s = l.sources()
        assertTrue(s.any { it.startsWith("Steel.Horizon.2024.HDCAM") } && s.none { it.startsWith("Steel.Horizon.2024.1080p") })
        // With autoplay on and another app as the player, opening sources sends exactly one intent
        // out of the app.
        assertEquals(1, l.foreignIntents.size)
    }

    @Test
    fun choiceRowsPickLanguageSubtitlesAndSizeLimits() {
        prefs["pm.key"] = "stub-premiumize-key"
        val l = start().settings("Sources & Playback")
        for (row in listOf("Audio language", "Subtitles"))
            // Two downs in each picker choose the values the player is then expected to use:
            // Spanish audio and English subtitles.
            l.to(row).press("enter").press("down").press("down").press("enter")
        l.sources()
        // Enter on the first source opens the in-app player, whose track settings carry the chosen
        // languages.
        val track = (l.press("enter").player as Player).trackSelectionParameters
        assertEquals(listOf("es", "en"), track.preferredAudioLanguages + track.preferredTextLanguages)
        l.press("back").press("back").press("back").settings("Sources & Playback")
        for (row in listOf("Max size for movies", "Max size for episodes"))
            // Two downs in each size picker set a 1 GB movie limit, which hides 2 of Steel
            // Horizon's 3 sources.
            l.to(row).press("enter").press("down").press("down").press("enter")
        assertTrue("3 were found; 2 are over your size limit (Settings › Sources & Playback)." in l.sources())
        assertEquals(1.0, prefs.sizeLimitGb(false), 0.0)
    }

    @Test
    fun rowsEditorOrderShowsOnHome() {
        // Half-watched progress makes Continue Watching appear on Home.
        prefs.saveProgress("m:1001", 3_000_000, 6_000_000, "")
        val l = start().settings("Appearance").to("Home rows", "up").press("enter")
        l.to("Trending This Week", "up").to("Next Episode").press("enter")  // Next Episode hidden
        l.press("up").press("right").press("enter").to("Save").press("enter")  // Trending moved above Continue Watching
        // Hiding Next Episode leaves 13 rows shown.
        assertTrue("13 shown" in l.texts())
        val home = l.home().texts()
        // indexOf gives −1 for a missing row, which fails the range check, so both rows must be
        // present and in order.
        assertTrue(home.indexOf("Trending This Week") in 0 until home.indexOf("Continue Watching"))
        l.settings("Appearance").to("Home rows", "up").press("enter").to("Reset", "right").press("enter")  // the default layout again
        val reset = l.home().texts()
        assertTrue(reset.indexOf("Continue Watching") in 0 until reset.indexOf("Trending This Week"))
    }

    @Test
    fun cardSizeAndStyleChangeTheCards() {
        val l = start()
        // The same focused card is measured at the default size, after one step of Card size, and
        // after switching Card style; the poster style is expected narrower than the medium card.
        val small = l.focusedNode()!!.boundsInRoot.width
        l.settings("Appearance").to("Card size").press("enter")
        val medium = l.home().focusedNode()!!.boundsInRoot.width
        l.settings("Appearance").to("Card style").press("enter")
        val poster = l.home().focusedNode()!!.boundsInRoot.width
        assertTrue("$small < $medium > $poster", small < medium && poster < medium)
    }

    @Test
    fun tmdbKeyBringsTheShelvesAndSimklIdTheLinkCode() {
        val l = Launcher().start().settings("API Keys").to("TMDb API key").press("enter").type("stub-tmdb-key")
        // The stored key is shown masked, with only its start and end visible.
        assertEquals("stub••••-key", l.value)
        l.to("Simkl Client ID").press("enter").type("stub-simkl-id")
        assertEquals("stub-simkl-id", prefs.simklClientId)
        l.press("left").section("Accounts", "up").to("Simkl").press("enter")
        // Once a Client ID is stored, the Simkl row no longer asks for one.
        assertFalse(l.texts().any { it.startsWith("Add your Simkl Client ID") })
        val home = l.press("back").press("back").texts()
        // With a TMDb key, Home shows shelves instead of the Welcome page.
        assertTrue("Trending This Week" in home && "Welcome to ValFlix" !in home)
    }

    @Test
    fun refreshHomeRowsReloadsThemWithAToast() {
        val l = start()
        prefs.saveProgress("m:1001", 3_000_000, 6_000_000, "")  // watched meanwhile; Home's rows stay cached
        l.settings("About").to("Refresh home rows").press("enter")
        assertEquals("Rows will reload", ShadowToast.getTextOfLatestToast())
        // The refresh makes Home pick up the progress saved after start, so Continue Watching
        // appears.
        assertTrue("Continue Watching" in l.home().texts())
    }

    @Test
    fun clearResumePointsAfterTheConfirm() {
        prefs.saveProgress("m:1001", 3_000_000, 6_000_000, "")
        prefs.saveProgress("e:2001:1:2", 600_000, 2_400_000, "")
        val l = start().settings("About").to("Clear resume points").press("enter").press("enter")  // Cancel
        assertEquals(2, prefs.allProgress().size)
        // Right then enter confirms; both saved progress entries go, and so does Continue
        // Watching.
        l.press("enter").press("right").press("enter")
        assertTrue(prefs.allProgress().isEmpty())
        assertFalse("Continue Watching" in l.home().texts())
    }
}
