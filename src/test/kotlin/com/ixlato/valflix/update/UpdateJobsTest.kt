/*
 * Exercises the update prompt at start, the About screen's version row and Check button, and the
 * crash notice, all through the Launcher host. UpdateFeed.publish sets the release the check will
 * find. The @After reset clears it, so no test inherits a newer release. The crash test records
 * through the default uncaught exception handler and verifies with CrashLog.read.
 */
package com.ixlato.valflix.update

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ixlato.valflix.CrashLog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.host.Launcher
import stubs.servers.UpdateFeed
import java.io.File

/** The update check at start and from Settings › About, the version row, and the crash notice (issue 13). */
@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, so a release published by one test is gone before the next.
     */
    @After fun unpublish() = UpdateFeed.reset()

    @Test
    fun startOffersANewerReleaseAndLaterClosesIt() {
        // 0.1.46 is newer than the app's 0.1.45, so start must show the prompt.
        UpdateFeed.publish("0.1.46", "Faster start.")
        val l = Launcher().start()
        assertTrue(l.texts().containsAll(listOf("Update available: 0.1.46", "Faster start.", "Download", "Later")))
        // Right moves focus from Download to Later, and enter closes the prompt without sending
        // any intent.
        l.press("right").press("enter")
        assertFalse("Later" in l.texts())
        assertTrue(l.foreignIntents.isEmpty())
    }

    @Test
    fun startShowsNothingWithoutANewerRelease() {
        assertFalse(Launcher().start().texts().any { it.startsWith("Update available") })
    }

    @Test
    fun aboutShowsTheVersionAndCheckOffersTheDownload() {
        // Open Settings, then from the Trakt row to the sidebar, down to About, into its list.
        val l = Launcher().start().press("enter")
        listOf("down", "down", "left", "down", "down", "down", "down", "down", "down", "enter", "right").forEach { l.press(it) }
        val texts = l.texts()
        // The version value is the text right after its "Version" label in layout order.
        assertEquals("0.1.45", texts[texts.indexOf("Version") + 1])
        l.press("up").press("up").press("enter")  // Check for updates
        assertEquals("You're on the latest version (0.1.45).", ShadowToast.getTextOfLatestToast())

        UpdateFeed.publish("0.2", "New player.")
        // After publishing, enter on the same Check row now finds 0.2.
        l.press("enter")
        assertTrue(l.texts().containsAll(listOf("Update available: 0.2", "New player.")))
        l.press("enter")  // Download has the focus
        // single() fails unless exactly one intent left the app.
        val view = l.foreignIntents.single()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://updates.valflix.example/valflix-0.2.apk", view.dataString)
        assertFalse("Download" in l.texts())
    }

    @Test
    fun crashNoticeShowsTheReportScrollsAndOkClearsIt() {
        // Calling the installed handler directly records a crash as a real one would, without
        // ending the test.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val l = Launcher().start()
        assertTrue("ValFlix closed unexpectedly" in l.texts())
        // Finds the one on-screen node whose first text starts with the report header and returns
        // its vertical position. single() fails if there are none or several.
        fun reportTop() = (l.front as ComponentActivity).content!!.onScreen().single {
            it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text?.startsWith("ValFlix 0.1.45 · Android") == true
        }.positionInRoot.y
        assertTrue(l.texts().any { "IllegalStateException: boom" in it })
        val top = reportTop()
        l.press("up").press("down")  // Up from OK reaches the report, Down scrolls it
        // Scrolling down moves the report's top upward.
        assertTrue(reportTop() < top)
        l.press("up")
        assertEquals(top, reportTop())

        // Scrolling keeps the report; OK clears it, and the next start shows none.
        val next = Launcher().start().press("enter")
        assertFalse("ValFlix closed unexpectedly" in next.texts())
        // Dismissing also deletes the stored report.
        assertNull(CrashLog.read(app))
        assertFalse("ValFlix closed unexpectedly" in Launcher().start().texts())
    }

    @Test
    fun readIgnoresAMissingOrBlankReport() {
        // Clearing first makes the report file absent.
        CrashLog.clear(app)
        assertNull(CrashLog.read(app))
        // A file holding only whitespace counts as no report.
        File(app.filesDir, "last_crash.txt").writeText(" \n")
        assertNull(CrashLog.read(app))
    }
}
