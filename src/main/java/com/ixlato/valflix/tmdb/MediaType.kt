/*
 * Names the two media kinds, each paired with a lowercase path string, and maps loose type words
 * like "series" onto them.
 */
package com.ixlato.valflix.tmdb

enum class MediaType(val path: String) {
    MOVIE("movie"),
    TV("tv");
    companion object {
        /** "movie"/"movies"→MOVIE, "tv"/"series"/"show"/"shows"→TV, anything else (or null) → null. */
        fun of(s: String?): MediaType? = when (s) {
            "movie", "movies" -> MOVIE
            "tv", "series", "show", "shows" -> TV
            else -> null
        }
    }
}
