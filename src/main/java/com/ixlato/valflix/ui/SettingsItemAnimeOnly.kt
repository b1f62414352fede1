/*
 * Settings row that shows and toggles whether a scraper is searched only for anime, reading the
 * flag from Scrapers on each composition.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlato.valflix.scrape.ScraperDef
import com.ixlato.valflix.scrape.Scrapers

@Composable
internal fun LazyItemScope.AnimeRow(def: ScraperDef, scrapers: Scrapers) {
    val name = "${def.name}: only for anime"
    val detail = if (scrapers.animeOnly(def)) "On" else "Off"
    // The remembered lambda reads the flag again when clicked, so it flips the current value, not
    // the one captured at composition.
    val onClick = remember(scrapers, def) {
        { scrapers.setAnimeOnly(def, !scrapers.animeOnly(def)) }
    }
    SettingRow(name, detail, "Off searches it for everything", onClick)
}
