package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlato.valflix.scrape.Scrapers

@Composable
internal fun LazyItemScope.AddAddonRow(
    open: (SettingsDialog) -> Unit,
    scrapers: Scrapers,
) {
    // The empty value text leaves the row without a current value, and the dialog opens with
    // an empty field.
    SettingRow(
        "Add a Stremio add-on", "", "AIOStreams, a configured Torrentio, Comet with your debrid, etc.",
        onClick = {
            open(
                SettingsDialog.Input(
                    "Add a Stremio add-on",
                    "Paste the add-on's manifest URL (stremio:// links work too).", ""
                ) {
                    // Returns an error message for the dialog, or null once the add-on was saved.
                    if (!it.startsWith("http") && !it.startsWith("stremio://")) {
                        "That doesn't look like an add-on URL."
                    } else {
                        scrapers.setCustomAddons(scrapers.customAddons() + it)
                        null
                    }
                }
            )
        }
    )
}
