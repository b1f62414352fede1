/*
 * Carries everything needed to start playback of one title, in the built-in player or an external
 * app.
 */
package com.ixlato.valflix.player

import com.ixlato.valflix.tmdb.MediaType

data class PlayRequest(
    val url: String,
    val title: String,
    val subtitle: String,
    val type: MediaType,
    val tmdbId: Int,
    val season: Int?,
    val episode: Int?,
    val meta: String,
    val autoplay: Boolean = false,
    val startOver: Boolean = false,
    val resumePercent: Float? = null,
)
