/*
 * Suspend validator for a typed URL: blank input returns an error message, while anything else is
 * stored with the next instance index and yields null.
 */
package com.ixlato.valflix.ui

import com.ixlato.valflix.scrape.ScraperDef
import com.ixlato.valflix.scrape.Scrapers

class CustomUrlCheck(private val scrapers: Scrapers, private val def: ScraperDef, private val next: Int) : suspend (String) -> String? {
    override suspend fun invoke(url: String): String? = if (url.isBlank()) "Enter a URL first." else {
        scrapers.setCustomUrl(def, url)
        scrapers.setInstanceIndex(def, next)
        null
    }
}
