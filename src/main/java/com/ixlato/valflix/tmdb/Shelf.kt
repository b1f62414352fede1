/*
 * Titled list of media items, with an optional path and landscape off by default.
 */
package com.ixlato.valflix.tmdb

data class Shelf(
    val title: String,
    val items: List<MediaItem>,
    val path: String? = null,
    val landscape: Boolean = false,
)
