/*
 * Turns scraper output into a ranked, filtered list of playable sources, and later resolves one
 * chosen source to a URL. find scrapes first, then runs the TorBox Usenet check and one cache
 * check per linked debrid concurrently. It tags each source with the services reporting it cached,
 * then drops unplayable, oversized and disabled-quality sources before sorting. sort and resolve
 * read prefs on each call, so sortMode or hideUncached changes apply to the next call.
 */
package com.ixlato.valflix.scrape

import com.ixlato.valflix.core.Prefs
import com.ixlato.valflix.debrid.DebridService
import com.ixlato.valflix.debrid.TorBox
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/** Source orchestration: cache annotation, debrid preference, quality + size
 *  filtering, sorting, and source resolution. */
class SourceEngine(
    private val prefs: Prefs,
    val scrapers: Scrapers,
    private val debrids: List<DebridService>,
    internal val torbox: TorBox,          // also the Usenet (NZB) service
) {
    /** NZB sources are playable only when TorBox is linked. */
    init { scrapers.nzbPlayable = { torbox.linked } }

    /**
     * The linked flag is re-read on every call, so find and a later resolve can see different
     * services.
     */
    fun linkedDebrids() = debrids.filter { it.linked }

    suspend fun find(q: ScrapeQuery): ScrapeResult = coroutineScope {
        val scraped = scrapers.scrape(q)
        val linked = linkedDebrids()
        val torrentHashes = scraped.filter { !it.isDirect && it.kind == SourceKind.TORRENT }.map { it.hash }
        val nzbHashes = scraped.filter { it.kind == SourceKind.NZB }.map { it.hash }
        // Cache checks are best-effort: each is capped at 20s, and a failure
        // or timeout counts as nothing cached on that service.
        val nzbCached = async {
            if (nzbHashes.isEmpty() || !torbox.linked) emptySet<String>() else withTimeoutOrNull(20_000) {
                runCatching { torbox.usenetCached(nzbHashes) }.getOrNull()
            } ?: emptySet()
        }
        // Every async is started inside map before associate awaits any of them, so the
        // per-service checks overlap; the result is keyed by service id.
        val cacheMaps = if (torrentHashes.isEmpty()) emptyMap() else linked.map { svc ->
            async {
                svc.id to (withTimeoutOrNull(20_000) {
                    runCatching { svc.checkCached(torrentHashes, q) }.getOrNull()
                } ?: emptySet())
            }
        }.associate { it.await() }
        val nzbSet = nzbCached.await()
        val withCache = scraped.map { s ->
            val cachedOn = if (s.kind == SourceKind.NZB)
                if (s.hash in nzbSet) setOf(torbox.id) else emptySet()
            else cacheMaps.filter { s.hash in it.value }.keys
            if (cachedOn.isNotEmpty()) s.copy(cachedOn = cachedOn) else s
        }

        val available = withCache.filter { s ->
            when {
                s.isDirect -> true
                // With hideUncached, an NZB is kept only when TorBox reported it cached; direct
                // sources always pass.
                s.kind == SourceKind.NZB -> torbox.linked && (!prefs.hideUncached || s.cachedOn.isNotEmpty())
                else -> linked.isNotEmpty() && (!prefs.hideUncached || s.cachedOn.isNotEmpty())
            }
        }

        val maxGb = prefs.sizeLimitGb(q.isMovie)
        // A limit of zero or less disables the filter, and an unknown size (zero or less) always
        // passes; with maxGb 10, a 12 GB source is dropped and a 0 GB one kept.
        val within = available.filter { maxGb <= 0 || it.sizeGb <= 0 || it.sizeGb <= maxGb }
        val qualityOk = within.filter { prefs.qualityEnabled(it.quality) }
        val sorted = sort(qualityOk)

        // totalFound counts sources before any filtering; hiddenBySize counts only size drops, not
        // quality drops.
        ScrapeResult(
            sources = sorted,
            totalFound = scraped.size,
            linkedDebrids = linked.map { it.short },
            debridNames = debrids.associate { it.id to it.name },
            noDebrid = linked.isEmpty(),
            hiddenBySize = available.size - within.size,
        )
    }

    fun sort(list: List<Source>): List<Source> {
        // Descending on a Boolean puts true first, so direct or cached sources lead in every mode.
        val pri = compareByDescending<Source> { it.isDirect || it.cachedOn.isNotEmpty() }
        // Mode 1 sorts by size, mode 2 by seeders, and any other value by ascending qualityRank
        // then size; sortedWith is stable, so ties keep scraper order.
        val cmp: Comparator<Source> = when (prefs.sortMode) {
            1 -> pri.thenByDescending { it.sizeGb }
            2 -> pri.thenByDescending { it.seeders }
            else -> pri.thenBy { it.qualityRank }.thenByDescending { it.sizeGb }
        }
        return list.sortedWith(cmp)
    }

    /** Resolve a source to a playable URL plus the provider label. */
    suspend fun resolve(source: Source, q: ScrapeQuery): Pair<String, String>? {
        return when {
            source.directUrl != null -> source.directUrl to source.provider
            source.kind == SourceKind.EASYNEWS -> {
                val link = source.link ?: return null
                val url = scrapers.easynews.resolve(link) ?: return null
                url to "Easynews"
            }
            source.kind == SourceKind.NZB -> {
                val link = source.link ?: return null
                // Exceptions from resolveNzb become null, just like a missing link.
                val url = runCatching { torbox.resolveNzb(link, source.name, q) }.getOrNull() ?: return null
                url to torbox.name
            }
            else -> {                                  // torrent: try cached debrid first
                val all = linkedDebrids()
                // With cachedOn {A} and linked A and B, A is tried before B; with hideUncached,
                // only A. The first non-blank URL wins, and null means every attempt failed or
                // nothing is linked.
                val order = all.filter { source.cachedOn.contains(it.id) } +
                    if (prefs.hideUncached) emptyList() else all.filter { it.id !in source.cachedOn }
                for (svc in order) {
                    val url = runCatching { svc.resolve(source, q) }.getOrNull()
                    if (!url.isNullOrBlank()) return url to svc.name
                }
                null
            }
        }
    }
}
