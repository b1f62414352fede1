package com.ixlato.valflix.accounts

import com.ixlato.valflix.tmdb.MediaType

/**
 * A watch of a movie or episode, with the progress reached.
 *
 * @param progressPct the position reached, as a percentage.
 */
data class WatchEvent(
    val type: MediaType,
    val tmdbId: Int,
    val season: Int?,
    val episode: Int?,
    val progressPct: Double,
)
