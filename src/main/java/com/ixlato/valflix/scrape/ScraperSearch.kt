package com.ixlato.valflix.scrape

/**
 * Runs one scraper's search for [q] against the already built [base] URL, dispatching on the
 * scraper's kind. The name-based kinds (Nyaa/AnimeTosho/PirateBay/TorrentDownloads) fan their
 * title queries out through [NameSearch.merged].
 */
internal class ScraperSearch(
    private val def: ScraperDef,
    private val scrapers: Scrapers,
    private val base: String,
    private val q: ScrapeQuery,
    private val timeout: Int,
    private val queries: List<String>,
) : suspend () -> List<RawHit> {
    override suspend fun invoke(): List<RawHit> =
        when (def.kind) {
            ScraperKind.STREMIO -> scrapers.searchStremio(base, q, timeout)
            ScraperKind.ZILEAN -> scrapers.searchZilean(base, q, timeout)
            ScraperKind.TORZ -> scrapers.searchTorz(base, q, timeout)
            // Nyaa, AnimeTosho and PirateBay search every query; only TorrentDownloads limits the
            // list below.
            ScraperKind.NYAA -> NameSearch.merged(queries, timeout, NyaaTitleSearch(base, scrapers, timeout))
            ScraperKind.ANIMETOSHO -> NameSearch.merged(queries, timeout, AnimeToshoTitleSearch(base, timeout))
            ScraperKind.PIRATEBAY -> NameSearch.merged(queries, timeout, PirateBayTitleSearch(base, timeout))
            // The first two title queries, plus a "<title> Snn" query for series (season 1 if unknown).
            ScraperKind.TORRENTDOWNLOADS -> {
                val extra = if (q.isMovie) {
                    emptyList()
                } else {
                    // Season 3 gives "<cleaned title> S03"; a null season falls back to S01.
                    listOf(String.format(NameSearch.clean(q.title) + " S%02d", q.season ?: 1))
                }
                // At most two plain queries are kept; distinct drops the season query if it equals
                // one of them, so no title is searched twice.
                val all = (queries.take(2) + extra).distinct()
                NameSearch.merged(
                    all,
                    timeout,
                    TorrentDownloadsTitleSearch(base, q, all, extra, timeout),
                )
            }
        }
}
