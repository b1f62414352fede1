/*
 * Holds one episode's season, number, text, still image, air date and runtime.
 */
package com.ixlato.valflix.tmdb

data class Episode(
    val season: Int,
    val number: Int,
    val name: String,
    val overview: String,
    val stillPath: String?,
    val airDate: String,
    val runtime: Int,
)
