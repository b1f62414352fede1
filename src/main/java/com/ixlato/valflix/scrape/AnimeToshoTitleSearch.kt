package com.ixlato.valflix.scrape

/**
 * The per-title search block fed to [NameSearch.merged] for [ScraperKind.ANIMETOSHO].
 */
internal class AnimeToshoTitleSearch(
    private val base: String,
    private val timeout: Int,
) : suspend (String) -> List<RawHit> {
    /**
     * Each title becomes its own AnimeTosho request; NameSearch.merged combines the results.
     */
    override suspend fun invoke(title: String): List<RawHit> = NameSearch.animeTosho(base, title, timeout)
}
