/*
 * Shows the subtitle mode and, on click, passes open a choice dialog over Off, Forced only and the
 * LANGUAGES entries, storing the picked key under play.sub_mode.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlato.valflix.core.Prefs

@Composable
internal fun LazyItemScope.SubtitleRow(
    prefs: Prefs,
    open: (SettingsDialog) -> Unit,
) {
    // Off and Forced only lead the option list, ahead of the language entries.
    val opts = listOf("off" to "Off", "forced" to "Forced only (foreign-language parts)") + LANGUAGES
    val cur = prefs.subtitleMode
    // Unknown modes are shown by their raw key
    val label = opts.firstOrNull { it.first == cur }?.second ?: cur
    val onClick = remember(open, opts, cur, prefs) { {
        open(SettingsDialog.Choice("Subtitles", opts, cur) { prefs.set("play.sub_mode", it) })
    } }
    SettingRow("Subtitles", label, "You can still switch them on or off from the player", onClick)
}
