package com.ixlato.valflix.scrape

/**
 * The per-title search block fed to [NameSearch.merged] for [ScraperKind.NYAA], using the
 * category configured on [scrapers].
 */
internal class NyaaTitleSearch(
    private val base: String,
    private val scrapers: Scrapers,
    private val timeout: Int,
) : suspend (String) -> List<RawHit> {
    /**
     * Reads scrapers.nyaaCategory on every call rather than once at construction, so each title
     * uses the current category.
     */
    override suspend fun invoke(title: String): List<RawHit> = NameSearch.nyaa(base, title, scrapers.nyaaCategory, timeout)
}
