/*
 * Settings row that asks for confirmation before wiping every stored resume point and then
 * clearing the UI cache.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlato.valflix.core.Prefs

@Composable
internal fun LazyItemScope.ProgressRow(open: (SettingsDialog) -> Unit, prefs: Prefs) {
    val onClick = remember(open, prefs) {
        {
            open(
                SettingsDialog.Confirm(
                    "Clear resume points?",
                    "Continue Watching and resume positions will be emptied.", "Clear"
                ) {
                    // Each key returned by allProgress is cleared one at a time, then UiCache is
                    // cleared so rows cached before the wipe are not reused.
                    prefs.allProgress().forEach { prefs.clearProgress(it.key) }
                    UiCache.clear()
                })
        }
    }
    SettingRow("Clear resume points", "", "Empties Continue Watching", onClick)
}
