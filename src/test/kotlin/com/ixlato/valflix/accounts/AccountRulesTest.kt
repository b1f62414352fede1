/*
 * Checks account rules against stub servers: Trakt's device-code poll outcomes, its token refresh
 * window, and how PersonalRows merges several accounts with local progress. Each test builds Trakt
 * or PersonalRows over one Prefs instance, changes stored values directly and reads the outcome
 * back from prefs or the returned rows.
 */
package com.ixlato.valflix.accounts

import com.ixlato.valflix.core.Prefs
import com.ixlato.valflix.tmdb.MediaType.MOVIE
import com.ixlato.valflix.tmdb.MediaType.TV
import com.ixlato.valflix.tmdb.Tmdb
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.servers.StubServers

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication())
    private val trakt = Trakt(prefs)
    /**
     * Epoch seconds, the unit trakt.expires holds.
     */
    private fun now() = System.currentTimeMillis() / 1000

    /**
     * JUnit makes a new instance for each test, so the stubs are started before every test.
     */
    init { StubServers.start() }

    @Test fun `trakt's poll is pending on 400, links on 200 and fails on 404`() = runBlocking {
        val code = trakt.startDeviceLink()!!
        assertEquals(PollResult.PENDING, code.poll())
        assertFalse(trakt.linked)
        assertEquals(PollResult.DONE, code.poll())
        assertTrue(trakt.linked)
        // The approved code is gone: Trakt answers 404.
        assertEquals(PollResult.FAILED, code.poll())
        assertEquals("Trakt didn't recognise the code. Close this and try again.", code.failureReason())
    }

    /**
     * With 700 s left, more than ten minutes, the token stays; with 500 s it is refreshed and the
     * expiry moves to about now + 7776000, within 5 s.
     */
    @Test fun `trakt refreshes its token in the last ten minutes and keeps it when the refresh is refused`() = runBlocking {
        trakt.startDeviceLink()!!.run { poll(); poll() }
        val first = prefs.str("trakt.token")
        prefs["trakt.expires"] = now() + 700
        assertEquals("Stub Viewer", trakt.status())
        assertEquals(first, prefs.str("trakt.token"))

        prefs["trakt.expires"] = now() + 500
        assertEquals("Stub Viewer", trakt.status())
        assertNotEquals(first, prefs.str("trakt.token"))
        assertEquals(now() + 7776000.0, prefs.long("trakt.expires").toDouble(), 5.0)

        val second = prefs.str("trakt.token")
        // This refresh token makes the stub refuse, so with 10 s left the old token is kept and
        // status still names the user.
        prefs["trakt.refresh"] = "refused"
        prefs["trakt.expires"] = now() + 10
        assertEquals("Stub Viewer", trakt.status())
        assertEquals(second, prefs.str("trakt.token"))
    }

    /**
     * A fake account: null rows make row throw, standing for an account that fails.
     */
    private class Account(override val linked: Boolean, val rows: Map<RowKind, List<RowEntry>>?) : MetaAccount {
        override val id = "a"
        override val name = "A"
        override suspend fun status(): String? = null
        override fun unlink() {}
        override suspend fun row(kind: RowKind) = rows?.get(kind) ?: error("down")
    }

    @Test fun `personal rows merge accounts with local progress, newest per title first, lists in source order`() = runBlocking {
        prefs["api.tmdb"] = "stub-tmdb-key"
        val a = Account(true, mapOf(
            RowKind.CONTINUE to listOf(RowEntry(MOVIE, 1, progress = 40f, at = 100), RowEntry(TV, 5, 1, 2, 10f, at = 300)),
            RowKind.WATCHLIST_MOVIES to listOf(RowEntry(MOVIE, 3, at = 1), RowEntry(MOVIE, 4, at = 9)),
        ))
        val b = Account(true, mapOf(
            RowKind.CONTINUE to listOf(RowEntry(TV, 5, 1, 3, at = 300), RowEntry(MOVIE, 2, at = 200)),
            RowKind.WATCHLIST_MOVIES to listOf(RowEntry(MOVIE, 4, at = 50), RowEntry(MOVIE, 6)),
        ))
        val unlinked = Account(false, mapOf(RowKind.CONTINUE to listOf(RowEntry(MOVIE, 7, at = 900))))
        // Account order is a, a failing account, an unlinked one, then b; the failing account
        // contributes nothing, and the unlinked account's movie 7 must be absent despite its
        // newest time.
        val rows = PersonalRows(prefs, Tmdb(prefs)) { listOf(a, Account(true, null), unlinked, b) }
        // Local: Signal Valley's S1 E2 finished (its next episode joins), movie 1 half watched.
        prefs.saveProgress("e:2001:1:2", 95, 100, "")
        prefs.saveProgress("m:1", 50, 100, "")

        val local = prefs.allProgress().first().updated
        // Newest first: the local entries (saved now) lead, with movie 1 at 50% replacing a's 40%.
        // The finished S1 E2 of 2001 adds S1 E3. For show 5, a's S1 E2 and b's S1 E3 share time
        // 300, and a's entry stays. Movie 2 at 200 is last.
        assertEquals(listOf(RowEntry(MOVIE, 1, progress = 50f, at = local), RowEntry(TV, 2001, 1, 3, at = prefs.allProgress()[1].updated),
            RowEntry(TV, 5, 1, 2, 10f, 300), RowEntry(MOVIE, 2, at = 200)), rows.load(RowKind.CONTINUE))
        // Lists keep source order rather than time: b's movie 4 at 50 is dropped as a duplicate of
        // a's, and movie 6 follows.
        assertEquals(listOf(RowEntry(MOVIE, 3, at = 1), RowEntry(MOVIE, 4, at = 9), RowEntry(MOVIE, 6)),
            rows.load(RowKind.WATCHLIST_MOVIES))
    }
}
