package com.ixlato.valflix.scrape

/**
 * Runs the Usenet search for [q] over the given [indexers] through [Scrapers.searchUsenet].
 */
internal class UsenetSearch(
    private val scrapers: Scrapers,
    private val indexers: List<NzbIndexer>,
    private val queries: List<String>,
    private val q: ScrapeQuery,
    private val timeout: Int,
) : suspend () -> List<Source> {
    /**
     * Every indexer receives the same query list and timeout.
     */
    override suspend fun invoke(): List<Source> = scrapers.searchUsenet(indexers, queries, q, timeout)
}
