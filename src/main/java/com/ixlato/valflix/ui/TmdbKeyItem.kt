/*
 * Shows whether an own TMDb key is in use and opens a key input dialog whose value goes to
 * TmdbKeyInputSaver.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlato.valflix.core.Prefs

@Composable
internal fun LazyItemScope.TmdbKeyRow(prefs: Prefs, open: (SettingsDialog) -> Unit) {
    // Masks the stored key only when tmdbKeyIsOwn; otherwise the label reads Built-in.
    val set = if (prefs.tmdbKeyIsOwn) mask(prefs.str("api.tmdb")) else "Built-in"
    SettingRow("TMDb API key", set, "ValFlix has one built in. Only set this to use your own (leave it empty to go back).") {
        open(SettingsDialog.Input("TMDb API key", "Paste your own TMDb v3 key or read access token, or leave it empty to use the built-in one.",
            prefs.str("api.tmdb"), TmdbKeyInputSaver(prefs)::save))
    }
}
