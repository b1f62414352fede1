package com.ixlato.valflix.scrape

/** A raw stream hit from a source. */
data class RawHit(
    val hash: String,
    val name: String,
    val sizeGb: Double,
    val seeders: Int,
    val fileIndex: Int? = null,
    val directUrl: String? = null,
)
