package com.ixlato.valflix.scrape

/**
 * Runs the Easynews search for [q] through [Scrapers.searchEasynews].
 */
internal class EasynewsSearch(
    private val scrapers: Scrapers,
    private val queries: List<String>,
    private val q: ScrapeQuery,
    private val timeout: Int,
) : suspend () -> List<Source> {
    /**
     * Returns finished Sources rather than RawHits, unlike the scraper searches.
     */
    override suspend fun invoke(): List<Source> = scrapers.searchEasynews(queries, q, timeout)
}
