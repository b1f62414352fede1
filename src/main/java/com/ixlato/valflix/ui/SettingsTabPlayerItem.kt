/*
 * Settings row that shows the player mode and cycles it through three values on each tap.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlato.valflix.core.Prefs

@Composable
internal fun LazyItemScope.PlayerRow(
    prefs: Prefs,
) {
    val modeLabels = listOf("ValFlix Player", "Another app", "Ask every time")
    // Clamping keeps an out-of-range stored mode from indexing past the labels; taps go 0, 1, 2,
    // then back to 0.
    SettingRow(
        "Player", modeLabels[prefs.playerMode.coerceIn(0, 2)],
        "Another app hands links to VLC, MX Player, Just Player, Kodi…",
        onClick = { prefs.playerMode = (prefs.playerMode + 1) % 3 }
    )
}
