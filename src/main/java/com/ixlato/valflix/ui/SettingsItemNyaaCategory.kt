/*
 * Settings row for the Nyaa category: it opens a choice dialog over NYAA_CATEGORIES, preselecting
 * the stored value, and writes the picked value back to scrapers.nyaaCategory.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlato.valflix.scrape.NYAA_CATEGORIES
import com.ixlato.valflix.scrape.Scrapers

@Composable
internal fun LazyItemScope.NyaaCategoryRow(open: (SettingsDialog) -> Unit, scrapers: Scrapers) {
    // Pairs are matched on their first element; when the stored value matches none, the row falls
    // back to "All categories".
    val detail = NYAA_CATEGORIES.firstOrNull { it.first == scrapers.nyaaCategory }?.second
        ?: "All categories"
    val onClick = remember(open, scrapers) {
        {
            open(
                SettingsDialog.Choice("Nyaa category", NYAA_CATEGORIES, scrapers.nyaaCategory) {
                    scrapers.nyaaCategory = it
                })
        }
    }
    SettingRow("Nyaa category", detail, onClick = onClick)
}
