package com.ixlato.valflix.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ixlato.valflix.graph
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.host.Launcher

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val prefs = RuntimeEnvironment.getApplication().graph.prefs

    private fun Launcher.focused(): List<String> {
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
        return (front as ComponentActivity).content!!.onScreen()
            .lastOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }?.let(::texts).orEmpty()
    }

    private fun Launcher.to(title: String, key: String = "down"): Launcher {
        repeat(30) { if (focused().firstOrNull() == title) return this; press(key) }
        throw AssertionError("$title not reached; focus on ${focused()}")
    }

    @Test
    fun explore() {
        System.getProperty("tmdb")?.let { prefs["api.tmdb"] = it }
        prefs.saveProgress("m:1001", 3_000_000, 6_000_000, "")
        val l = Launcher().start()
        System.getProperty("keys").orEmpty().split(',').filter { it.isNotEmpty() }.forEach {
            if (it.startsWith("to:")) l.to(it.substring(3).replace("_", " ")) else if (it.startsWith("up:")) l.to(it.substring(3).replace("_", " "), "up") else l.press(it)
            println("FOCUSED " + l.focused())
        }
    }
}
