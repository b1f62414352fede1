package com.ixlato.valflix.scrape

/**
 * The per-title search block fed to [NameSearch.merged] for [ScraperKind.PIRATEBAY].
 */
internal class PirateBayTitleSearch(
    private val base: String,
    private val timeout: Int,
) : suspend (String) -> List<RawHit> {
    /**
     * One PirateBay request per title; no category or flag is passed.
     */
    override suspend fun invoke(title: String): List<RawHit> = NameSearch.pirateBay(base, title, timeout)
}
