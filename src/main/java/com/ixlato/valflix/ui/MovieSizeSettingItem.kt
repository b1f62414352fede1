/*
 * Shows the movie size cap as a settings row and, on click, passes open a choice dialog whose
 * callback stores the picked key under size.movie_max.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlato.valflix.core.Prefs

@Composable
internal fun LazyItemScope.MovieSizeRow(
    prefs: Prefs,
    open: (SettingsDialog) -> Unit,
) {
    val caps = listOf("" to "No limit") +
        listOf("2", "4", "6", "8", "10", "15", "20", "30", "40", "60", "80")
            .map { it to "$it GB" }
    val cur = prefs.str("size.movie_max")
    val label = caps.firstOrNull { it.first == cur }?.second ?: "No limit"
    // caps is rebuilt on every composition but compares equal by content, so the handler is only
    // remade when open, cur or prefs change.
    val onClick = remember(open, caps, cur, prefs) { {
        open(SettingsDialog.Choice("Max size for movies", caps, cur) {
            prefs.set("size.movie_max", it)
        })
    } }
    SettingRow("Max size for movies", label, "Bigger sources are hidden", onClick)
}
