/*
 * Row that steps the scraper timeout, in seconds, through a fixed list of values.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlato.valflix.core.Prefs

@Composable
internal fun LazyItemScope.TimeoutRow(
    prefs: Prefs,
) {
    val picks = listOf(10, 15, 20, 30, 45)
    // An unlisted value gives index -1, so the next tap picks 10; after 45 it wraps to 10.
    SettingRow(
        "Scraper timeout", "${prefs.scrapeTimeout} seconds",
        onClick = { prefs.scrapeTimeout = picks[(picks.indexOf(prefs.scrapeTimeout) + 1).mod(picks.size)] }
    )
}
