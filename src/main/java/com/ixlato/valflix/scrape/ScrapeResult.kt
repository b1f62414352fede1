package com.ixlato.valflix.scrape

/**
 * Found sources, plus which debrid services are linked and their display names.
 */
data class ScrapeResult(
    val sources: List<Source>,
    val totalFound: Int,
    val linkedDebrids: List<String>,          // short codes
    val debridNames: Map<String, String> = emptyMap(), // code → display name
    val noDebrid: Boolean = false,
    val hiddenBySize: Int = 0,                // dropped by the size filter
)
