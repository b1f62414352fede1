/*
 * Settings row that shows and flips whether one scraper is enabled, adding a fixed subtitle for a
 * few known scraper ids.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlato.valflix.scrape.ScraperDef
import com.ixlato.valflix.scrape.Scrapers

@Composable
internal fun LazyItemScope.ScraperRow(def: ScraperDef, scrapers: Scrapers) {
    // Only these four ids get a description; any other id passes null to SettingRow.
    val desc = when (def.id) {
        "piratebay", "torrentdownloads" -> "Searches by title"
        "nyaa", "animetosho" -> "Anime trackers"
        else -> null
    }
    val detail = if (scrapers.enabled(def)) "On" else "Off"
    val onClick = remember(scrapers, def) {
        { scrapers.setEnabled(def, !scrapers.enabled(def)) }
    }
    SettingRow(def.name, detail, desc, onClick)
}
