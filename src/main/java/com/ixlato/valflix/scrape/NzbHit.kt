package com.ixlato.valflix.scrape

/** One NZB search result from an indexer. */
data class NzbHit(val name: String, val link: String, val sizeGb: Double, val indexer: String)
