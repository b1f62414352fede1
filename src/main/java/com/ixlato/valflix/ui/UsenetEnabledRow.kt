/*
 * Renders a settings row that shows On or Off for Usenet searching, with a detail line about
 * Newznab indexers and TorBox. Each click flips usenet.enabled.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ixlato.valflix.scrape.Usenet

/** Toggles whether Usenet is searched. */
@Composable
internal fun LazyItemScope.UsenetToggleRow(usenet: Usenet) {
    val status = if (usenet.enabled) "On" else "Off"
    SettingRow(
        "Search Usenet",
        status,
        detail = "Through your Newznab indexers; plays through TorBox (TorBox Pro)",
        onClick = {
            usenet.enabled = !usenet.enabled
        },
    )
}
