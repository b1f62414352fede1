/*
 * Immutable record of one season: number, name, episode count and an optional poster path.
 */
package com.ixlato.valflix.tmdb

data class SeasonInfo(val number: Int, val name: String, val episodeCount: Int, val posterPath: String?)
