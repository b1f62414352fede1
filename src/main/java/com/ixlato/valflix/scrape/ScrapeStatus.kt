package com.ixlato.valflix.scrape

/** Per-scraper progress. */
data class ScrapeStatus(
    val provider: String,
    val count: Int,        // sources found so far from this scraper
    val done: Boolean,
    val failed: Boolean = false,
)
