package com.ixlato.valflix.scrape

/**
 * The per-title search block fed to [NameSearch.merged] for [ScraperKind.TORRENTDOWNLOADS].
 * [all] is the full query list and [extra] holds the season-tagged query (empty for movies); the
 * flag handed to [NameSearch.torrentDownloads] is set for the first query and for any query in [extra].
 */
internal class TorrentDownloadsTitleSearch(
    private val base: String,
    private val q: ScrapeQuery,
    private val all: List<String>,
    private val extra: List<String>,
    private val timeout: Int,
) : suspend (String) -> List<RawHit> {
    override suspend fun invoke(title: String): List<RawHit> {
        // Only the first query and the season-tagged query get the flag; the second plain query
        // does not.
        val flagged = title == all.first() || title in extra
        return NameSearch.torrentDownloads(base, title, q.isMovie, flagged, timeout)
    }
}
