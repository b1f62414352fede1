package com.ixlato.valflix.scrape

/**
 * Runs a Stremio addon search for [q] against [base] through [Scrapers.searchStremio].
 */
internal class StremioSearch(
    private val scrapers: Scrapers,
    private val base: String,
    private val q: ScrapeQuery,
    private val timeout: Int,
) : suspend () -> List<RawHit> {
    /**
     * Same call as the STREMIO branch of ScraperSearch, wrapped as a standalone block.
     */
    override suspend fun invoke(): List<RawHit> = scrapers.searchStremio(base, q, timeout)
}
