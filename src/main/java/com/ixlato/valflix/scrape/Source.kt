package com.ixlato.valflix.scrape

import java.net.URLEncoder

/** A source row in the dialog.
 *
 * Torrents, direct-URL sources (e.g. EasyNews) and NZB sources are all modeled here;
 * [kind] tells them apart. `directUrl` non-null marks the source as direct. */
data class Source(
    val hash: String,
    val name: String,
    val provider: String,
    val sizeGb: Double,
    val seeders: Int,
    val quality: String,
    val tags: List<String>,
    val pack: String = "",
    val fileIndex: Int? = null,
    val cachedOn: Set<String> = emptySet(),
    /** When set, the source is a direct (non-torrent) URL. */
    val directUrl: String? = null,
    val kind: SourceKind = SourceKind.TORRENT,
    /** The .nzb link of a [SourceKind.NZB] source. */
    val link: String? = null,
) {
    /**
     * EASYNEWS sources count as direct even when directUrl is null.
     */
    val isDirect: Boolean get() = directUrl != null || kind == SourceKind.EASYNEWS
    /**
     * URLEncoder encodes a space in the name as '+', not %20.
     */
    val magnet: String get() = "magnet:?xt=urn:btih:$hash&dn=${URLEncoder.encode(name, "UTF-8")}"
    /**
     * Qualities not in QUALITY_ORDER get rank 99, after every listed one.
     */
    val qualityRank: Int
        get() = Release.QUALITY_ORDER.indexOf(quality).let { if (it < 0) 99 else it }
}
