package com.ixlato.valflix.ui

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.ixlato.valflix.graph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The rows editor (Settings › Appearance): hide a row, move it up, save. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1800dp-television")   // tall enough to show every row
class RowsDialogTest {
    @Test
    fun hiddenAndMovedRowIsSaved() {
        val graph = RuntimeEnvironment.getApplication().graph
        val defaults = Rows.layout(graph, Section.LIBRARY)
        var closed = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ValFlixTheme { RowsDialog(Section.LIBRARY) { closed = true } } }
        fun settle() = repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            activity.content!!.frame()
        }
        fun press(vararg codes: Int) = codes.forEach {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
            settle()
        }
        settle()
        assertTrue(activity.content!!.texts().containsAll(listOf("Library rows", "Continue Watching", "Save")))
        // Focus starts on Save: up to the last row, its Up button, back to the row to hide it, then
        // down past the row it passed to the buttons (Cancel is nearest) and left to Save.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(closed)
        val saved = Rows.layout(graph, Section.LIBRARY)
        val i = saved.indexOfFirst { !it.second }
        assertEquals(defaults.map { it.first }.toMutableList().apply { add(i, removeAt(i + 1)) }, saved.map { it.first })
        assertEquals(1, saved.count { !it.second })
    }
}
