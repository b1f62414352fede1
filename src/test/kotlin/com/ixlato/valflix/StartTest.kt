/*
 * Drives the app through the welcome screen into Settings and back with Launcher key presses,
 * checking each screen by its visible text. A second Back from the welcome screen must finish the
 * main activity.
 */
package com.ixlato.valflix

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.Launcher

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun welcomeOpensSettingsAndBackOnHomeFinishes() {
        val launcher = Launcher().start()
        assertTrue("Welcome to ValFlix" in launcher.texts())

        // "Open Settings" has the focus.
        launcher.press("enter")
        assertFalse("Welcome to ValFlix" in launcher.texts())
        assertTrue("API Keys" in launcher.texts())

        launcher.press("back")
        assertTrue("Welcome to ValFlix" in launcher.texts())
        // Captured before the last Back, since afterwards launcher.front is null.
        val main = launcher.front!!
        launcher.press("back")
        assertTrue(main.isFinishing)
        assertNull(launcher.front)
    }
}
