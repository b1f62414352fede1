package com.ixlato.valflix.scrape

/** What to look for. */
data class ScrapeQuery(
    val imdbId: String,
    val isMovie: Boolean,
    val season: Int? = null,
    val episode: Int? = null,
    val title: String = "",
    val year: Int = 0,
    val aliases: List<String> = emptyList(),
    val absoluteEpisode: Int? = null,  // absolute episode number across seasons
    val isAnime: Boolean = false,
)
