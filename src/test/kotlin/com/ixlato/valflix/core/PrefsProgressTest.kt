/*
 * Checks how Prefs keeps progress records in the valflix_progress shared preferences. The test
 * first seeds raw pipe-joined strings, then reads them through a new Prefs alongside one record
 * saved with saveProgress.
 */
package com.ixlato.valflix.core

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsProgressTest {
    @Test fun `progress records keep position, duration and meta, newest first`() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("valflix_progress", Context.MODE_PRIVATE).edit()
            .putString("m:1", "10|50|7|Old|Title").putString("m:2", "x|50|8|bad").commit()
        val p = Prefs(app)
        val ep = p.progressKey(5, 2, 3)
        // An episode key joins show, season and episode. When the episode is null, the movie key
        // m:<id> is used even though a season is given.
        assertEquals("e:5:2:3", ep)
        assertEquals("m:5", p.progressKey(5, 2, null))
        val v = p.version.value
        p.saveProgress(ep, 600, 1200, "Show|S2")
        // Each save must raise version by exactly one.
        assertEquals(v + 1, p.version.value)
        assertEquals(600L to 1200L, p.getProgress(ep))
        assertNull(p.getProgress("m:2"))
        // The fresh record lists before m:1, whose third field is 7, and the bad m:2 is absent;
        // the meta keeps its inner pipe.
        assertEquals(listOf(ep to "Show|S2", "m:1" to "Old|Title"), p.allProgress().map { it.key to it.meta })
        assertEquals(Prefs.ProgressEntry("m:1", 10, 50, 7, "Old|Title"), p.allProgress().last())
        // Clearing removes the record from both getProgress and allProgress, leaving only the
        // seeded m:1.
        p.clearProgress(ep)
        assertNull(p.getProgress(ep))
        assertEquals(listOf("m:1"), p.allProgress().map { it.key })
    }
}
