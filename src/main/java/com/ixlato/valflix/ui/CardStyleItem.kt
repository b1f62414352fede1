package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlato.valflix.core.Prefs

/** Landscape vs. poster cards, which fit more titles per row if you prefer posters. */
@Composable
internal fun LazyItemScope.PosterRow(prefs: Prefs) {
    val on = prefs.bool("ui.posters", false)
    SettingRow("Card style", if (on) "Posters" else "Landscape", "Posters fit even more titles per row") {
        // Each click flips the stored flag; an unset pref reads as false, so the first click
        // picks Posters.
        prefs.set("ui.posters", !on)
    }
}
