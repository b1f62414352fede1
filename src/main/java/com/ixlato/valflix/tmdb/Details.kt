/*
 * Bundles a MediaItem with its extended metadata, cast, seasons and recommendations, and derives
 * an anime flag from genre and language.
 */
package com.ixlato.valflix.tmdb

/**
 * trailerKeys defaults to a one-element list of trailerKey, or empty when it is null; isAnime
 * needs both conditions, so genres [Animation] with originalLanguage "en" gives false.
 */
data class Details(
    val item: MediaItem,
    val imdbId: String?,
    val runtime: Int,
    val genres: List<String>,
    val logoPath: String?,
    val tagline: String,
    val certification: String,
    val trailerKey: String?,
    val seasons: List<SeasonInfo>,
    val cast: List<CastMember>,
    val recommendations: List<MediaItem>,
    val status: String,
    val trailerKeys: List<String> = listOfNotNull(trailerKey),
    val originalTitle: String = "",
    val originalLanguage: String = "",
    val altTitles: List<String> = emptyList(),
) {
    /** Anime = animation originally in Japanese, Chinese or Korean. */
    val isAnime: Boolean
        get() = "Animation" in genres && originalLanguage in setOf("ja", "zh", "ko")
}
