/*
 * Builds personal rows by merging entries from every linked account with entries derived from
 * locally stored playback progress, then keeping one entry per title. The load method fetches each
 * account's row in parallel and appends local entries after the remote ones. Local progress keys
 * are parsed into watched fractions and sorted into rows by thresholds. For finished episodes, the
 * next episode is looked up through tmdb season listings.
 */
package com.ixlato.valflix.accounts

import com.ixlato.valflix.core.Prefs
import com.ixlato.valflix.tmdb.MediaType
import com.ixlato.valflix.tmdb.Tmdb
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class PersonalRows(
    private val prefs: Prefs,
    private val tmdb: Tmdb,
    private val accounts: () -> List<MetaAccount>,
) {
    suspend fun load(kind: RowKind): List<RowEntry> = coroutineScope {
        val remote = accounts().filter { it.linked }
            .map { account ->
                async { runCatching { account.row(kind) }.getOrNull() ?: emptyList() }
            }
            .flatMap { it.await() }
        // If local lookups fail, for example a season fetch, the row falls back to remote entries
        // only.
        val all = remote + runCatching { local(kind) }.getOrDefault(emptyList())
        when (kind) {
            // watchlist/recommendations keep the first entry per title in source order
            RowKind.WATCHLIST_MOVIES, RowKind.WATCHLIST_SHOWS,
            RowKind.RECOMMENDED_MOVIES, RowKind.RECOMMENDED_SHOWS -> all.distinctBy { it.type to it.tmdbId }
            else -> newestPerTitle(all)
        }
    }

    /**
     * Sorts newest first, breaking ties by higher progress (null counts as 0), then keeps the
     * first entry per type and id. For example, entries for series 5 at times 200 and 100 keep the
     * one at 200.
     */
    private fun newestPerTitle(all: List<RowEntry>): List<RowEntry> {
        val seen = HashSet<Pair<MediaType, Int>>()
        return all.sortedWith(
            compareByDescending<RowEntry> { it.at }.thenByDescending { it.progress ?: 0f }
        ).filter { seen.add(it.type to it.tmdbId) }
    }

    private data class Local(val type: MediaType, val id: Int, val season: Int?, val episode: Int?, val fraction: Double, val at: Long)

    // progress keys are "m:<id>" for movies and "e:<id>:<season>:<episode>" for episodes
    private fun localEntries(): List<Local> = prefs.allProgress().mapNotNull { entry ->
        if (entry.durationMs <= 0) return@mapNotNull null
        val parts = entry.key.split(":")
        /**
         * For example, 45000 ms of 90000 ms gives 0.5.
         */
        val fraction = entry.positionMs.toDouble() / entry.durationMs
        when (parts.getOrNull(0)) {
            "m" -> parts.getOrNull(1)?.toIntOrNull()?.let { Local(MediaType.MOVIE, it, null, null, fraction, entry.updated) }
            "e" -> parts.getOrNull(1)?.toIntOrNull()?.let { seriesId ->
                Local(MediaType.TV, seriesId, parts.getOrNull(2)?.toIntOrNull(), parts.getOrNull(3)?.toIntOrNull(), fraction, entry.updated)
            }
            else -> null
        }
    }

    private suspend fun local(kind: RowKind): List<RowEntry> {
        val all = localEntries()
        // Started covers 2% to 92% inclusive and done is strictly above 92%, so 0.92 is started
        // and 0.93 is done. Under 2% is neither.
        fun started(l: Local) = l.fraction in 0.02..0.92
        fun done(l: Local) = l.fraction > 0.92
        // Progress is stored as a percentage, so a fraction of 0.5 becomes 50f.
        fun entry(l: Local, withProgress: Boolean) = RowEntry(
            type = l.type, tmdbId = l.id, season = l.season, episode = l.episode,
            progress = if (withProgress) (l.fraction * 100).toFloat() else null, at = l.at,
        )

        return when (kind) {
            RowKind.CONTINUE -> (all.filter { started(it) }.map { entry(it, true) } + localNext(all))
            RowKind.MOVIES_IN_PROGRESS -> all.filter { it.type == MediaType.MOVIE && started(it) }.map { entry(it, true) }
            RowKind.MOVIES_RECENT -> all.filter { it.type == MediaType.MOVIE && done(it) }.map { entry(it, false) }
            // Any episode from 2% up counts, whether it is in progress or finished.
            RowKind.SHOWS_RECENT -> all.filter { it.type == MediaType.TV && it.fraction >= 0.02 }.map { entry(it, false) }
            RowKind.SHOWS_NEXT -> (all.filter { it.type == MediaType.TV && started(it) }.map { entry(it, true) } + localNext(all))
            else -> emptyList()
        }
    }

    // the episode following each finished one: next in the same season, else first of the next season
    private suspend fun localNext(all: List<Local>): List<RowEntry> = coroutineScope {
        // allProgress lists the newest first, so distinctBy keeps each series' latest finished episode.
        // take(15) caps lookups at 15 series, each with up to two season fetches.
        all.filter { it.type == MediaType.TV && it.fraction > 0.92 && it.season != null && it.episode != null }
            .distinctBy { it.id }
            .take(15)
            .map { item ->
                async {
                    // The filter above guarantees that season and episode are set.
                    val s = item.season!!
                    val ep = item.episode!!
                    // After finishing S2E5, this looks for episode 6 of season 2, then the first
                    // episode of season 3. If neither exists, the series gives no entry.
                    val following = tmdb.season(item.id, s).firstOrNull { it.number == ep + 1 }
                        ?: tmdb.season(item.id, s + 1).firstOrNull()
                    following?.let { next ->
                        RowEntry(MediaType.TV, item.id, next.season, next.number, null, item.at)
                    }
                }
            }
            .mapNotNull { it.await() }
    }
}
