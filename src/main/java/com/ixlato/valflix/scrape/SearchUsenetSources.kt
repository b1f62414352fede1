package com.ixlato.valflix.scrape

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Queries every indexer with the first three query variants concurrently, then flattens the
 * hits, de-duplicates them by name and keeps those whose name matches [q] as NZB [Source] rows.
 * Returns null when no search produced a result list.
 */
internal suspend fun CoroutineScope.searchUsenetSources(
    indexers: List<NzbIndexer>, queries: List<String>, scrapers: Scrapers,
    timeout: Int, q: ScrapeQuery,
): List<Source>? {
    // Every indexer × query search is started before any is awaited, so they run concurrently. For
    // example, 2 indexers and 5 queries start 6 searches. Awaiting in list order keeps batches in
    // indexer-then-query order, so distinctBy keeps the first indexer's hit.
    val batches = indexers.flatMap { idx ->
        queries.take(3).map { iq -> async { searchUsenetHits(scrapers, idx, iq, timeout) } }
    }.map { it.await() }
    // Null means no search returned a list, which is not the same as found-nothing. This also
    // returns null when indexers is empty, because all() on an empty list is true.
    if (batches.all { it == null }) return null
    return batches.filterNotNull().flatten()
        .distinctBy { it.name } // dedup by release name (cross-indexer + query variants)
        .mapNotNull { hit ->
            scrapers.nameMatch(hit.name, q)?.let { pack ->
                Source(hash = md5(hit.link), name = hit.name, provider = "Usenet · ${hit.indexer}",
                    sizeGb = hit.sizeGb, seeders = 0, quality = Release.quality(hit.name),
                    tags = Release.tags(hit.name), pack = pack,
                    kind = SourceKind.NZB, link = hit.link)
            }
        }
}
