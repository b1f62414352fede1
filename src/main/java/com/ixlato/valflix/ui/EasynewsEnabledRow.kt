/*
 * Renders a settings row that shows On or Off for Easynews searching, and each click flips
 * easynews.enabled.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ixlato.valflix.scrape.Easynews

/** Toggles whether Easynews is searched. */
@Composable
internal fun LazyItemScope.EasynewsToggleRow(easynews: Easynews) {
    val status = if (easynews.enabled) "On" else "Off"
    SettingRow("Search Easynews", status, onClick = {
        easynews.enabled = !easynews.enabled
    })
}
