package com.ixlato.valflix.debrid

import com.ixlato.valflix.graph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.host.Launcher

/** Debrid jobs from the launcher: link, status and unlink in Settings › Debrid (J33, J34), and from the sources screen (J29). */
@RunWith(RobolectricTestRunner::class)
class DebridLinkJobsTest {
    private val graph = RuntimeEnvironment.getApplication().graph

    // The link dialog polls on the app's clock, so the screen is let run until the text shows.
    private fun Launcher.until(text: String): Boolean {
        val end = System.currentTimeMillis() + 60_000
        while (texts().none { text in it } && System.currentTimeMillis() < end) settle()
        return texts().any { text in it }
    }

    @Test
    fun settingsLinksByCodeShowsStatusAndUnlinksAfterConfirm() {
        val l = Launcher(echo = false).start()
        // Welcome's Open Settings, the Settings tab, the Trakt row, the Accounts label, Debrid, its Real-Debrid row.
        listOf("enter", "down", "down", "left", "down", "enter", "right", "enter").forEach { l.press(it) }
        assertTrue(listOf("Link Real-Debrid", "Scan to approve", "real-debrid.com/device").all { it in l.texts() })
        assertTrue(l.until("stubviewer · Premium until 2030-01-01"))
        assertFalse("Link Real-Debrid" in l.texts())
        assertTrue(l.texts().any { it.startsWith("Sources are checked against every linked service") })

        l.press("enter")
        assertTrue("Unlink Real-Debrid?" in l.texts())
        l.press("right").press("enter")
        assertEquals("Not linked", l.texts().dropWhile { it != "Real-Debrid" }[2])
        assertFalse(graph.debrids[0].linked)
    }

    @Test
    fun sourcesScreenLinksAServiceAndSearchesAgainWithItsBadges() {
        graph.prefs["api.tmdb"] = "stub-tmdb-key"
        val l = Launcher(echo = false).start()
        l.press("enter").press("enter")   // the first poster (Steel Horizon), then Play
        assertTrue(l.until("Link a debrid service"))
        assertTrue(listOf("Real-Debrid", "Premiumize", "AllDebrid", "TorBox", "Offcloud").all { it in l.texts() })

        l.press("enter")   // Real-Debrid, the first button, has the focus
        assertTrue("Link Real-Debrid" in l.texts())
        assertTrue(l.until("Checked on RD"))
        val texts = l.texts()
        assertFalse("Link a debrid service" in texts)
        assertTrue(texts.toString(), "Steel.Horizon.2024.1080p.WEB-DL.x264-STUB.mkv" in texts && "Real-Debrid" in texts)
    }
}
