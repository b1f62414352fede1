@file:JvmName("ScrapersKt")

package com.ixlato.valflix.scrape

/** Built-in scraper registry. */
val BUILT_IN_SCRAPERS: List<ScraperDef> = listOf(
    ScraperDef("torrentio", "Torrentio", ScraperKind.STREMIO,
        listOf("https://torrentio.strem.fun")),
    ScraperDef("comet", "Comet", ScraperKind.STREMIO,
        listOf("https://comet.feels.legal", "https://comet.stremio.ru",
            "https://cometfortheweebs.midnightignite.me")),
    ScraperDef("mediafusion", "MediaFusion", ScraperKind.STREMIO,
        listOf("https://mediafusionfortheweebs.midnightignite.me", "https://mediafusion.elfhosted.com")),
    ScraperDef("zilean", "Zilean", ScraperKind.ZILEAN,
        // Primary host first, fallback second.
        listOf("https://zilean.stremio.ru", "https://zileanfortheweebs.midnightignite.me")),
    ScraperDef("torz", "Torz", ScraperKind.TORZ,
        listOf("https://stremthru.stremio.ru", "https://stremthru.13377001.xyz",
            "https://stremthrufortheweebs.midnightignite.me")),
    // Anime scrapers.
    ScraperDef("nyaa", "Nyaa", ScraperKind.NYAA, listOf("https://nyaa.si")),
    ScraperDef("animetosho", "AnimeTosho", ScraperKind.ANIMETOSHO, listOf("https://feed.animetosho.net")),
    // Opt-in only.
    ScraperDef("piratebay", "The Pirate Bay", ScraperKind.PIRATEBAY, listOf("https://apibay.org"),
        defaultOn = false),
    // Opt-in only.
    ScraperDef("torrentdownloads", "TorrentDownloads", ScraperKind.TORRENTDOWNLOADS,
        listOf("https://www.torrentdownloads.pro"), defaultOn = false),
)

/**
 * These ids must match the ScraperDef ids of the anime entries in BUILT_IN_SCRAPERS. A scraper is
 * treated as anime only when its id is listed here.
 */
val ANIME_SCRAPERS: Set<String> = setOf("nyaa", "animetosho")

/** Nyaa categories offered as chips (value, label). "0_0" = all categories. */
val NYAA_CATEGORIES: List<Pair<String, String>> = listOf(
    "0_0" to "All categories",
    "1_2" to "Anime · English-translated",
    "1_0" to "Anime · all",
)
