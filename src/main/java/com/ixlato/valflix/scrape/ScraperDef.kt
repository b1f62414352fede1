package com.ixlato.valflix.scrape

/** A configurable scraper. */
data class ScraperDef(
    val id: String,                 // stable key
    val name: String,               // display name
    val kind: ScraperKind,
    val instances: List<String>,    // base URLs that serve it
    val defaultOn: Boolean = true,  // enabled by default
)
