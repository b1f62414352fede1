/*
 * Settings row that shows autoplay as On or Off and flips the stored flag on each tap.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlato.valflix.core.Prefs

@Composable
internal fun LazyItemScope.AutoPlayRow(
    prefs: Prefs,
) {
    SettingRow(
        "Autoplay", if (prefs.autoplay) "On" else "Off",
        "Plays the best source; if one fails it quietly moves on to the next",
        onClick = { prefs.autoplay = !prefs.autoplay }
    )
}
