/*
 * Screens live on a stack held in a state list, and a Nav wrapped around that list is shared
 * through LocalNav. Only the last entry is composed, inside a SaveableStateProvider keyed by its
 * key, so its saved state can come back when it is on top again. While more than one screen
 * remains, a back press calls nav.back(); at the root, the press is left to other handlers.
 * UpdatePrompt and CrashNotice are composed after the screen, so they draw above it. CrashNotice
 * reads a stored crash report once and shows it in a dialog with a D-pad scrollable box until it
 * is dismissed or OK clears it.
 */
package com.ixlato.valflix.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlato.valflix.CrashLog
import kotlinx.coroutines.launch

/**
 * Reading this outside App's provider throws. Being static suits it, since the provided Nav is
 * remembered and never replaced.
 */
val LocalNav = staticCompositionLocalOf<Nav> { error("No Nav") }

/**
 * Stack-based screen host. The active screen fills the box. A SaveableStateHolder
 * keeps each screen's saved state intact when you go back a level.
 */
@Composable
fun App() {
    // stack.last() below throws on an empty list. Starting with Screen.Main, and only allowing
    // back while size > 1, keeps one entry present.
    val stack = remember { mutableStateListOf<Screen>(Screen.Main) }
    // Remembered, so every recomposition provides the same Nav over the same list.
    val nav = remember { Nav(stack) }
    val saveableStateHolder = rememberSaveableStateHolder()

    BackHandler(enabled = stack.size > 1) { nav.back() }

    CompositionLocalProvider(LocalNav provides nav) {
        Box(modifier = Modifier.fillMaxSize().background(VF.bg)) {
            val screen = stack.last()
            // State is saved under screen.key. A screen pushed back with a key still held restores
            // what it had.
            saveableStateHolder.SaveableStateProvider(screen.key) {
                when (screen) {
                    is Screen.Main -> MainScreen()
                    is Screen.Detail -> DetailsScreen(screen.type, screen.id)
                    is Screen.Sources -> SourcesScreen(
                        screen.details,
                        screen.episode,
                        screen.startOver,
                        screen.resumePercent,
                    )
                    is Screen.Grid -> GridScreen(screen.title, screen.sourceId)
                }
            }
            // Both come after the screen in the Box, so they are drawn on top of it.
            UpdatePrompt()
            CrashNotice()
        }
    }
}

/** If a crash report was saved, shows it to send over; dismissing clears it. */
@Composable
private fun CrashNotice() {
    val ctx = LocalContext.current
    // Without a key, the report is read only when CrashNotice first enters composition. A log
    // written later is not picked up until then.
    val report = remember { mutableStateOf(CrashLog.read(ctx)) }
    // With no saved report, nothing is composed.
    val text = report.value ?: return
    // Shared by dismiss and OK. It clears the stored log and the state, so the dialog closes and a
    // later read finds nothing.
    val close = {
        CrashLog.clear(ctx)
        report.value = null
    }
    val okButtonFocus = remember { FocusRequester() }
    VfDialog(onDismiss = close) {
        Text("ValFlix closed unexpectedly", color = VF.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Take a photo of this and send it over so it can be fixed.", color = VF.textDim, fontSize = 15.sp)
        Spacer(Modifier.height(12.dp))
        // Scrollable report; while focused, D-pad Up/Down scroll it by one step.
        val scroll = rememberScrollState()
        val scope = rememberCoroutineScope()
        var isFocused by remember { mutableStateOf(false) }
        // Step in pixels for the current density. For example, at density 2.0 each press scrolls
        // 180px.
        val scrollStepPx = with(LocalDensity.current) { 90.dp.toPx() }
        Box(
            modifier = Modifier
                .heightIn(max = 300.dp)
                .border(
                    width = if (isFocused) 2.dp else 1.dp,
                    color = if (isFocused) Color.White else VF.glassBorder,
                    shape = RoundedCornerShape(10.dp),
                )
                .onFocusChanged { isFocused = it.isFocused }
                .onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // A key is consumed only when the box can still scroll that way. At the top,
                    // Up returns false, and at the bottom, Down returns false, so focus can move
                    // on.
                    when {
                        e.key == Key.DirectionDown && scroll.value < scroll.maxValue -> {
                            scope.launch { scroll.animateScrollBy(scrollStepPx) }
                            true
                        }
                        e.key == Key.DirectionUp && scroll.value > 0 -> {
                            scope.launch { scroll.animateScrollBy(-scrollStepPx) }
                            true
                        }
                        else -> false
                    }
                }
                .focusable()
                .verticalScroll(scroll)
                .padding(8.dp),
        ) {
            // trimEnd drops trailing blank lines, so the box does not end in empty space.
            Text(
                text = text.trimEnd(),
                color = VF.text,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 14.sp,
            )
        }
        Spacer(Modifier.height(6.dp))
        // The hint follows focus: it explains scrolling once the box is focused, and otherwise
        // tells the user how to reach it.
        Text(
            if (isFocused) "Up / Down scrolls the report" else "Press Up to scroll through the whole report",
            color = VF.textFaint,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(12.dp))
        PillButton("OK", onClick = close, requester = okButtonFocus, primary = true)
        // Focus is requested for the OK button when the dialog shows.
        RequestFocusOnce(okButtonFocus)
    }
}
