/*
 * Holds one NZB indexer's settings.
 */
package com.ixlato.valflix.scrape

/** One configured NZB indexer. */
data class NzbIndexer(
    val slot: Int,
    val name: String,
    val url: String,
    val key: String,
    val on: Boolean,
) {
    /**
     * A whitespace-only url or key counts as missing, and the on flag is not checked here.
     */
    val configured: Boolean get() = url.isNotBlank() && key.isNotBlank()
}
