/*
 * Identifies an entry by type and id; every field except title defaults to empty, null or zero.
 */
package com.ixlato.valflix.tmdb

data class MediaItem(
    val type: MediaType,
    val id: Int,
    val title: String,
    val overview: String = "",
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val year: String = "",
    val rating: Double = 0.0,
    val subtitle: String = "",
    val progress: Float? = null,
)
