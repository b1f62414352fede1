/*
 * Renders a settings row that cycles a scraper through its public instances and then one
 * custom-URL slot. The current index comes from scrapers.instanceIndex. Clicking advances that
 * index, or opens a URL input when the custom slot is reached.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ixlato.valflix.scrape.ScraperDef
import com.ixlato.valflix.scrape.Scrapers

/** Switches a scraper between its public instances and a custom one. */
@Composable
internal fun LazyItemScope.ScraperServerRow(scrapers: Scrapers, def: ScraperDef, openDialog: (SettingsDialog) -> Unit) {
    // Any index at or past instances.size is shown as the custom URL, not only an index exactly
    // equal to size.
    val index = scrapers.instanceIndex(def)
    val using =
        if (index < def.instances.size) def.instances[index].removePrefix("https://")
        else "Custom: ${scrapers.customUrl(def).ifBlank { "not set" }}"
    SettingRow("${def.name} server", using, "Select to switch servers", onClick = {
        // One extra slot past the public list is "Custom URL".
        val next = (index + 1) % (def.instances.size + 1)
        if (next == def.instances.size) {
            // The index is not stored here. Instead, next is handed to CustomUrlCheck as the
            // dialog's submit.
            openDialog(
                SettingsDialog.Input(
                    title = "${def.name} custom server",
                    help = "Enter the base URL of your own ${def.name} instance.",
                    initial = scrapers.customUrl(def),
                    submit = CustomUrlCheck(scrapers, def, next),
                ),
            )
        } else scrapers.setInstanceIndex(def, next)
    })
}
