/*
 * Shows the sort mode and moves to the next one on each click.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlato.valflix.core.Prefs

@Composable
internal fun LazyItemScope.SortRow(prefs: Prefs) {
    val status = listOf("Quality, then size", "Size", "Seeders")[prefs.sortMode.coerceIn(0, 2)]
    val onClick = remember(prefs) { {
        // Cycles 0, 1, 2 and back, e.g. 2 becomes (2+1)%3 = 0, while the label above clamps stray
        // stored values.
        prefs.sortMode = (prefs.sortMode + 1) % 3
    } }
    SettingRow("Sort by", status, null, onClick)
}
