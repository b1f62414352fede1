/*
 * Shows the episode size cap as a settings row and, on click, passes open a choice dialog whose
 * callback stores the picked key under size.episode_max.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlato.valflix.core.Prefs

@Composable
internal fun LazyItemScope.EpisodeSizeRow(
    prefs: Prefs,
    open: (SettingsDialog) -> Unit,
) {
    val caps = listOf("" to "No limit") +
        listOf("0.5", "1", "1.5", "2", "3", "4", "5", "8", "10", "15")
            .map { it to "$it GB" }
    val cur = prefs.str("size.episode_max")
    // A stored value matching no option, such as "7", is shown as "No limit" instead of failing.
    val label = caps.firstOrNull { it.first == cur }?.second ?: "No limit"
    val onClick = remember(open, caps, cur, prefs) { {
        open(SettingsDialog.Choice("Max size for episodes", caps, cur) {
            prefs.set("size.episode_max", it)
        })
    } }
    SettingRow("Max size for episodes", label, "Bigger sources are hidden", onClick)
}
