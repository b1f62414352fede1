package com.ixlato.valflix.scrape

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Runs the first three search strings against Easynews in parallel, merges their hits
 * (deduplicated by URL) and turns those whose names match [q] into [Source]s. Returns null when
 * no search produced a result.
 */
internal suspend fun searchEasynewsSources(scrapers: Scrapers, queries: List<String>, timeout: Int,
                                           q: ScrapeQuery): List<Source>? {
    val hits = coroutineScope {
        // Awaiting in list order keeps hits in query order, so duplicates resolve to the earliest
        // query's hit.
        queries.take(3).map { async { searchEasynewsQuery(scrapers, it, timeout) } }.map { it.await() }
    }
    // Null only when every search failed; empty result lists still count as answers.
    if (hits.all { it == null }) return null
    val seen = HashSet<String>()
    // seen.add is false for a repeated URL, so the first occurrence is kept.
    val merged = hits.filterNotNull().flatten().filter { seen.add(it.url) }
    return merged.mapNotNull { hit ->
        val m = scrapers.nameMatch(hit.name, q)
        // Only a non-null, empty match string keeps the hit.
        if (m == null || m.length > 0) return@mapNotNull null
        var quality = Release.quality(hit.name)
        // Fall back to the video width when the name gives no better quality than SD
        if (quality == "SD" && hit.width > 0) quality = scrapers.easynews.qualityFromWidth(hit.width)
        // The id is derived from the URL alone, so equal URLs give equal ids.
        Source(md5(hit.url), hit.name, "Easynews", hit.sizeGb, 0, quality,
                    Release.tags(hit.name),
                    kind = SourceKind.EASYNEWS, link = hit.url)
    }
}
