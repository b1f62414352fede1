/*
 * Row for one custom add-on that removes its URL from the scrapers' list after a confirm dialog.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixlato.valflix.scrape.Scrapers

@Composable
internal fun LazyItemScope.AddonRow(
    url: String,
    open: (SettingsDialog) -> Unit,
    scrapers: Scrapers,
) {
    SettingRow(
        url.removePrefix("https://").substringBefore("/"), "Remove", url.take(70),
        onClick = {
            open(SettingsDialog.Confirm("Remove add-on?", url, "Remove") {
                scrapers.setCustomAddons(scrapers.customAddons() - url)
            })
        }
    )
}
