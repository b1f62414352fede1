/*
 * Checks that WatchState turns a locally saved playback record into a done-or-in-progress mark.
 * The test and WatchState share one Prefs: the test writes records through saveProgress, and
 * WatchState reads them back for a movie and for single episodes.
 */
package com.ixlato.valflix.accounts

import com.ixlato.valflix.core.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WatchStateTest {
    @Test fun `local records are done from 92 percent and in progress from 2 percent`() {
        val p = Prefs(RuntimeEnvironment.getApplication())
        val w = WatchState(p, Trakt(p))
        // Each key is position to duration. 920/1000 is 0.92, so it is done with no fraction.
        // 919/1000 stays in progress at 0.919, and 20/1000 is in progress at 0.02. 19/1000 falls
        // below 0.02 and gives NONE, and a zero duration also gives NONE.
        mapOf(
            (920L to 1000L) to WatchMark(true, null), (919L to 1000L) to WatchMark(false, 0.919f),
            (20L to 1000L) to WatchMark(false, 0.02f), (19L to 1000L) to WatchMark.NONE, (5L to 0L) to WatchMark.NONE,
        ).forEach { (rec, mark) ->
            p.saveProgress(p.progressKey(1, null, null), rec.first, rec.second, "")
            assertEquals("$rec", mark, w.movie(1))
        }
        // Episode records are keyed by show, season and episode, so 95/100 marks show 2 S1E4 done.
        // E5 of the same show has no record and stays NONE.
        p.saveProgress(p.progressKey(2, 1, 4), 95, 100, "")
        assertEquals(WatchMark(true, null), w.episode(2, 1, 4))
        assertEquals(WatchMark.NONE, w.episode(2, 1, 5))
    }
}
