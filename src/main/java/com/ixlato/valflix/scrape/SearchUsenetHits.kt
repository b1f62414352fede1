package com.ixlato.valflix.scrape

/** Searches one indexer; null if the search threw. */
internal suspend fun searchUsenetHits(scrapers: Scrapers, indexer: NzbIndexer, query: String, timeout: Int): List<NzbHit>? =
    runCatching { scrapers.usenet.search(indexer, query, timeout) }.getOrNull()
