/*
 * Holds one performer's name, role played and optional profile image path.
 */
package com.ixlato.valflix.tmdb

data class CastMember(
    val name: String,
    /** Character name. */
    val character: String,
    val profilePath: String?,
)
