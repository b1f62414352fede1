package com.ixlato.valflix.debrid

import com.ixlato.valflix.core.Http
import com.ixlato.valflix.core.objects
import com.ixlato.valflix.scrape.ScrapeQuery
import com.ixlato.valflix.scrape.Scrapers

/**
 * Torrentio'nun verilen yapılandırmasıyla dönen akışlardan, adında/başlığında
 * marker geçenlerin hash kümesi. İstek başarısızsa ya da yanıt okunamazsa boş küme.
 */
object TorrentioCacheCheck {

    /** infoHash yoksa hash, akışın url'sindeki 40 haneli hex diziden alınır. */
    suspend fun cached(config: String, marker: String, q: ScrapeQuery): Set<String> {
        // Twelve-second timeout; a failed or non-ok response yields an empty set, the same as an
        // unreadable body.
        val res = Http.get(Scrapers.stremioUrl("https://torrentio.strem.fun/$config", q), timeout = 12)
        if (!res.ok) return emptySet()
        return res.obj()?.optJSONArray("streams")?.objects()
            ?.filter { (it.optString("name") + it.optString("title")).contains(marker) }
            ?.mapNotNull {
                // A hash accepted by normalizeHash wins; otherwise the first 40-hex run in the url
                // is used, lowercased.
                Scrapers.normalizeHash(it.optString("infoHash"))
                    ?: HASH.find(it.optString("url"))?.groupValues?.get(1)?.lowercase()
            }
            ?.toSet()
            ?: emptySet()
    }

    /**
     * The lookarounds reject 40-hex runs inside longer hex runs, so a 64-hex string yields no
     * match.
     */
    private val HASH = Regex("(?<![a-fA-F0-9])([a-fA-F0-9]{40})(?![a-fA-F0-9])")
}
