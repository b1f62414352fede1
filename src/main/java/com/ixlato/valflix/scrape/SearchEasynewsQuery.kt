package com.ixlato.valflix.scrape

/** One Easynews search string. */
internal suspend fun searchEasynewsQuery(scrapers: Scrapers, query: String, timeout: Int): List<Easynews.Hit>? =
    scrapers.easynews.search(query, timeout)
