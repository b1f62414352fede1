package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlato.valflix.scrape.Scrapers

private class SettingsTabRemoveAddonItem(
    val url: String,
    val open: (SettingsDialog) -> Unit,
    val scrapers: Scrapers,
) {

    @Composable
    private fun LazyItemScope.invoke() {
        SettingRow(
            url.removePrefix("https://").substringBefore("/"), "Remove", url.take(70),
            onClick = {
                open(SettingsDialog.Confirm("Remove add-on?", url, "Remove") {
                    // Runs only after the user confirms.
                    scrapers.setCustomAddons(scrapers.customAddons() - url)
                })
            }
        )
    }
}
