/*
 * Drives every debrid service in the app graph through its device-code link and its key link,
 * against StubServers. Each device-code test starts a fresh code per service, polls it, and checks
 * linked and status. The code-lifetime test changes the shared Data.accounts device entry in place
 * and restores it afterwards.
 */
package com.ixlato.valflix.debrid

import com.ixlato.valflix.accounts.DeviceLinkable
import com.ixlato.valflix.accounts.KeyLinkable
import com.ixlato.valflix.accounts.PollResult
import com.ixlato.valflix.graph
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.Data
import stubs.servers.StubServers

/** Each debrid service's device-code poll and key check, through its own code against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class DebridPollTest {
    private val debrids = RuntimeEnvironment.getApplication().graph.debrids
    /**
     * The cast and !! make a test fail outright if any service in graph.debrids is not
     * DeviceLinkable, or if startDeviceLink returns null.
     */
    private suspend fun start(d: DebridService) = (d as DeviceLinkable).startDeviceLink()!!

    @Test
    fun eachCodeIsPendingThenApprovedAndTheStatusShows() = runBlocking {
        StubServers.start()
        // Entries follow the order of graph.debrids and are matched with startsWith, so reordering
        // the list means reordering these, and a shorter entry only pins the start of the status
        // text.
        val status = listOf("stubviewer · Premium until 2030-01-01", "Premium until ", "stubviewer · Premium until ",
            "viewer@stub.example · Pro until 2030-01-01", "Linked")
        debrids.forEachIndexed { i, d ->
            val code = start(d)
            // The first poll must answer PENDING and the second DONE, so these two calls must stay
            // in this order; linked has to stay false in between.
            assertEquals(d.id, PollResult.PENDING, code.poll())
            assertFalse(d.linked)
            assertEquals(d.id, PollResult.DONE, code.poll())
            assertTrue(d.id, d.status()!!.startsWith(status[i]))
            // Unlinking before moving to the next service keeps every pass starting from an
            // unlinked state.
            d.unlink()
            assertFalse(d.linked)
        }
    }

    @Test
    fun anExpiredCodeFailsWhileRealDebridWaitsForTheDialogsDeadline() = runBlocking {
        StubServers.start()
        // Data.accounts is shared mutable data, so the original expires_in is saved here and put
        // back in finally for later tests.
        val device = Data.accounts.getJSONObject("device")
        val lifetime = device.getInt("expires_in")
        device.put("expires_in", 0)
        try {
            for (d in debrids) {
                // With a zero lifetime, every service except rd reports FAILED on its first poll,
                // while rd still reports PENDING; none becomes linked.
                assertEquals(d.id, if (d.id == "rd") PollResult.PENDING else PollResult.FAILED, start(d).poll())
                assertFalse(d.linked)
            }
        } finally {
            device.put("expires_in", lifetime)
        }
    }

    @Test
    fun aKeyIsCheckedBeforeItIsKept() = runBlocking {
        StubServers.start()
        // linkWithKey returns an error message when the key is rejected and null when it is kept.
        suspend fun link(id: String, key: String) = (debrids.first { it.id == id } as KeyLinkable).linkWithKey(key)
        assertEquals("Not logged in.", link("pm", "wrong-key"))
        assertEquals("Invalid API key.", link("tb", "wrong-key"))
        assertEquals("Offcloud didn't accept that key.", link("oc", "wrong-key"))
        assertFalse(debrids.any { it.linked })
        // A key with surrounding spaces is still accepted, and tb then reports its account status.
        assertNull(link("tb", " stub-torbox-key "))
        assertEquals("viewer@stub.example · Pro until 2030-01-01", debrids.first { it.id == "tb" }.status())
    }
}
