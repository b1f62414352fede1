package com.ixlato.valflix.ui

/** A top-level section of the app; unknown keys fall back to [HOME]. */
enum class Section(val key: String, val label: String) {
    HOME("home", "Home"),
    MOVIES("movies", "Movies"),
    TV("tv", "TV Shows"),
    LIBRARY("library", "Library");

    companion object {
        /**
         * Matching is case-sensitive, so "Movies" or an empty key gives HOME.
         */
        fun of(key: String): Section = entries.firstOrNull { it.key == key } ?: HOME
    }
}
