package com.ixlato.valflix.accounts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.ixlato.valflix.core.Prefs

/**
 * Watched-state index that merges the phone's local resume store
 * with Trakt's history.
 *
 *  - local: read from [Prefs] progress records.
 *  - Trakt: refreshed lazily.
 */
class WatchState(
    private val prefs: Prefs,
    private val trakt: Trakt,
) {
    private var watchedMovies by mutableStateOf<Set<Int>>(emptySet())
    private var playback by mutableStateOf<Map<String, Float>>(emptyMap()) // "m:<id>" / "e:<show>:<s>:<e>" -> pct
    private val showEpisodes = mutableStateMapOf<Int, Set<String>>()       // showId -> "s:e"
    private var lastRefresh = 0L

    /** Refresh the global bits at most every 5 minutes unless [force]d. */
    suspend fun refresh(force: Boolean = false) {
        if (!trakt.linked) return
        val now = System.currentTimeMillis()
        if (!force && now - lastRefresh < 5 * 60_000L) return
        // Stamped before fetching, so a failed fetch still waits five minutes. Null results keep
        // earlier values.
        lastRefresh = now
        trakt.watchedMovieIds()?.let { watchedMovies = it }
        trakt.playbackProgress()?.let { playback = it }
    }

    /** Load a show's per-episode watched marks (cached unless [force]d). */
    suspend fun loadShow(tmdbId: Int, imdbId: String?, force: Boolean = false) {
        if (!trakt.linked || imdbId.isNullOrBlank()) return
        // A fetched empty set is cached too. A null result caches nothing, so the next call
        // retries.
        if (!force && showEpisodes.containsKey(tmdbId)) return
        trakt.showWatchedEpisodes(imdbId)?.let { showEpisodes[tmdbId] = it }
    }

    /** Drop caches so the next read re-fetches fresh state. */
    fun invalidate(showTmdbId: Int?) {
        lastRefresh = 0L
        if (showTmdbId != null) showEpisodes.remove(showTmdbId)
    }

    /** Episode "s:e" marks loaded so far for a show (empty if unfetched). */
    fun watchedEpisodes(showTmdbId: Int): Set<String> = showEpisodes[showTmdbId] ?: emptySet()

    /** Mark from a local resume record: finished from 92%, in progress
     *  from 2%, otherwise none. */
    private fun local(key: String): WatchMark? {
        val (pos, dur) = prefs.getProgress(key) ?: return null
        // A non-positive duration gives no usable fraction.
        if (dur <= 0) return null
        // Example: 460 of 500 gives 0.92, which counts as finished.
        val f = pos.toFloat() / dur
        return when {
            f >= 0.92f -> WatchMark(true, null)
            f >= 0.02f -> WatchMark(false, f)
            else -> null
        }
    }

    fun movie(tmdbId: Int): WatchMark {
        local(prefs.progressKey(tmdbId, null, null))?.let {
            // A local in-progress mark yields to Trakt's watched set. A local finished mark always
            // wins.
            if (it.watched || tmdbId !in watchedMovies) return it
        }
        if (tmdbId in watchedMovies) return WatchMark(true, null)
        // Trakt playback is a percentage, so 45.0 becomes 0.45 to match the local fraction.
        return playback["m:$tmdbId"]?.let { WatchMark(false, it / 100f) } ?: WatchMark.NONE
    }

    fun episode(showTmdbId: Int, season: Int, episode: Int): WatchMark {
        val mark = local(prefs.progressKey(showTmdbId, season, episode))
        // Precedence is local finished, then Trakt watched, then local progress, then Trakt
        // playback.
        if (mark != null && mark.watched) return mark
        if ("$season:$episode" in (showEpisodes[showTmdbId] ?: emptySet())) return WatchMark(true, null)
        if (mark != null) return mark
        return playback["e:$showTmdbId:$season:$episode"]?.let { WatchMark(false, it / 100f) } ?: WatchMark.NONE
    }
}
