/*
 * Gathers playable sources for a movie or episode query from many providers at once and merges
 * them into one list. scrape builds one job per enabled built-in scraper, per active easynews or
 * usenet setup and per user addon, then seeds the status flow with a zero-count entry for each
 * job. It runs every job concurrently and concatenates the results in job order before collapsing
 * duplicates by hash. Per-scraper settings (on/off, instance index, custom URL, anime-only) live
 * in Prefs under keys built from the scraper id. Companion parsers turn raw JSON into RawHit, and
 * build or buildByName check those hits against the query before turning them into Source.
 */
package com.ixlato.valflix.scrape

import com.ixlato.valflix.core.Http
import com.ixlato.valflix.core.Prefs
import com.ixlato.valflix.core.objects
import com.ixlato.valflix.core.str
import java.net.URI
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** Source scrapers: built-in scrapers, user-added Stremio addons, Easynews
 *  and Usenet are queried in parallel and their results merged by hash.
 *  Zilean and Torz are queried through direct adapters. */
class Scrapers(private val prefs: Prefs, val easynews: Easynews, val usenet: Usenet) {

    /** Whether NZB sources can currently be played. */
    var nzbPlayable: () -> Boolean = { false }

    /**
     * Stored under "scraper.<id>.on"; until the user toggles it, the ScraperDef's defaultOn
     * decides, so the two scrapers registered with defaultOn = false start disabled.
     */
    fun enabled(def: ScraperDef) = prefs.bool("scraper.${def.id}.on", def.defaultOn)
    /** Whether an anime scraper runs only for anime queries (default on). */
    fun animeOnly(def: ScraperDef) = prefs.bool("scraper.${def.id}.anime_only", true)
    fun setAnimeOnly(def: ScraperDef, on: Boolean) = prefs.set("scraper.${def.id}.anime_only", on)

    /**
     * A blank stored value falls back to "0_0", the all-categories entry of NYAA_CATEGORIES.
     */
    var nyaaCategory: String
        get() = prefs.str("scraper.nyaa.category").ifBlank { "0_0" }
        set(v) = prefs.set("scraper.nyaa.category", v)
    fun setEnabled(def: ScraperDef, on: Boolean) = prefs.set("scraper.${def.id}.on", on)
    /**
     * Index into def.instances; a value at or past the list size makes baseUrl use the custom URL
     * instead.
     */
    fun instanceIndex(def: ScraperDef) = prefs.int("scraper.${def.id}.instance", 0)
    fun setInstanceIndex(def: ScraperDef, i: Int) = prefs.set("scraper.${def.id}.instance", i)
    /** User-entered base URL, used when the instance index points past the
     *  built-in instances. */
    fun customUrl(def: ScraperDef) = prefs.str("scraper.${def.id}.custom")
    fun setCustomUrl(def: ScraperDef, url: String) =
        prefs.set("scraper.${def.id}.custom", normalizeBase(url))

    /** Effective base URL: the chosen instance, or the custom URL when the
     *  index is past the list, falling back to the first instance. */
    fun baseUrl(def: ScraperDef): String {
        val i = instanceIndex(def)
        // With three instances, index 3 picks the custom URL, or the first instance if none is
        // saved; index 1 picks the second; a negative index falls through getOrElse to the first.
        return if (i >= def.instances.size)
            customUrl(def).ifBlank { def.instances.first() }
        else def.instances.getOrElse(i) { def.instances.first() }
    }

    // ── Stremio addons ────────────────────────────────────────────
    /** User-added Stremio addon base URLs. */
    fun customAddons(): List<String> =
        prefs.str("scraper.custom_addons").lines().map { it.trim() }.filter { it.isNotBlank() }
    fun setCustomAddons(list: List<String>) = prefs.set(
        "scraper.custom_addons",
        list.map { normalizeBase(it) }.filter { it.isNotBlank() }.distinct().joinToString("\n"),
    )

    internal suspend fun searchStremio(base: String, q: ScrapeQuery, to: Int): List<RawHit> {
        // A non-ok response, a missing "streams" array and streams that parseStremioStream rejects
        // all end up as nothing, never as an exception.
        val r = Http.get(stremioUrl(base, q), timeoutSec = to).takeIf { it.ok } ?: return emptyList()
        return r.obj()?.optJSONArray("streams")?.objects()
            .orEmpty().mapNotNull { parseStremioStream(it) }
    }

    internal suspend fun searchZilean(base: String, q: ScrapeQuery, to: Int): List<RawHit> {
        // Series requests add Season and Episode; movie requests send only the IMDb id.
        val url = if (q.isMovie) "$base/dmm/filtered?ImdbId=${q.imdbId}"
        else "$base/dmm/filtered?ImdbId=${q.imdbId}&Season=${q.season}&Episode=${q.episode}"
        val r = Http.get(url, timeoutSec = to).takeIf { it.ok } ?: return emptyList()
        // The body may be a bare array or an object wrapping "files" or "results"; the first one
        // found is used.
        return (r.arr()?.objects()
            ?: r.obj()?.let { o -> (o.optJSONArray("files") ?: o.optJSONArray("results"))?.objects() })
            .orEmpty().mapNotNull { o ->
                val hash = normalizeHash(o.str("info_hash") ?: o.str("infoHash")) ?: return@mapNotNull null
                if (hash.all { it == '0' }) return@mapNotNull null
                val name = o.str("raw_title") ?: o.str("filename") ?: o.str("name")
                    ?: return@mapNotNull null
                // "size" wins over "filesize"; bytes are divided by 2^30, so 2147483648 gives 2.0,
                // and zero or a missing size stays 0.0. Seeders are always reported as 0.
                val size = o.optDouble("size", o.optDouble("filesize", 0.0))
                RawHit(hash, name, if (size > 0) size / 1_073_741_824.0 else 0.0, 0)
            }
    }

    internal suspend fun searchTorz(base: String, q: ScrapeQuery, to: Int): List<RawHit> {
        // For season 2 episode 5 the sid becomes "tt123:2:5"; a movie sends the bare id.
        val sid = if (q.isMovie) q.imdbId
        else "${q.imdbId}:${q.season}:${q.episode}"
        val r = Http.get("$base/v0/torrents?sid=$sid", timeoutSec = to).takeIf { it.ok }
            ?: return emptyList()
        // Items without a parsable hash or a name are skipped.
        return r.obj()?.optJSONObject("data")?.optJSONArray("items")?.objects()
            .orEmpty().mapNotNull { o ->
                RawHit(
                    normalizeHash(o.str("hash")) ?: return@mapNotNull null,
                    o.str("name") ?: return@mapNotNull null,
                    o.optDouble("size", 0.0).let { if (it > 0) it / 1_073_741_824.0 else 0.0 },
                    o.optInt("seeders", 0),
                )
            }
    }

    internal fun build(provider: String, hits: List<RawHit>, q: ScrapeQuery): List<Source> {
        // Hits keep their input order; any later hit repeating an earlier hash is dropped.
        val seen = HashSet<String>()
        return hits.mapNotNull { h ->
            if (!seen.add(h.hash)) return@mapNotNull null
            // A movie rejects any name carrying an episode tag and gets folder ""; a series hit
            // without a direct URL must pass episodeMatch (season and episode default to 1) or it
            // is dropped.
            val folder = when {
                q.isMovie -> if (Release.hasEpisodeTag(h.name)) return@mapNotNull null else ""
                // hits with a direct URL are taken as-is; others must match the episode
                h.directUrl != null -> ""
                else -> Release.episodeMatch(h.name, q.season ?: 1, q.episode ?: 1)
                    ?: return@mapNotNull null
            }
            // Only this path passes fileIndex and directUrl on; buildByName does not.
            Source(h.hash, h.name, provider, h.sizeGb, h.seeders,
                Release.quality(h.name), Release.tags(h.name), folder,
                fileIndex = h.fileIndex, directUrl = h.directUrl)
        }
    }

    // ── Name scrapers ────────────────────────────────────────────────
    /** Folder hint when a release name answers the query ("" for a movie),
     *  otherwise null. */
    internal fun nameMatch(name: String, q: ScrapeQuery): String? {
        if (!NameSearch.titleMatches(name, q)) return null
        // A movie needs both no episode tag and a year match; anything else returns null.
        if (q.isMovie) {
            if (!Release.hasEpisodeTag(name) && NameSearch.yearMatches(name, q.year)) return ""
            return null
        }
        val s = q.season ?: 1
        val e = q.episode ?: 1
        // An episodeMatch hit wins first; a name tagged for some other episode is rejected; only
        // untagged names reach the absolute-number check, and only for anime queries or ones
        // carrying absoluteEpisode.
        Release.episodeMatch(name, s, e)?.let { return it }
        if (Release.hasEpisodeTag(name)) return null
        if (q.isAnime || q.absoluteEpisode != null)
            return NameSearch.absoluteMatch(name, q)
        return null
    }

    /**
     * Same dedupe as build, but every hit must pass nameMatch, so hits with a direct URL get no
     * exemption here.
     */
    internal fun buildByName(provider: String, hits: List<RawHit>, q: ScrapeQuery): List<Source> {
        val seen = HashSet<String>()
        return hits.mapNotNull { h ->
            if (!seen.add(h.hash)) return@mapNotNull null
            val folder = nameMatch(h.name, q) ?: return@mapNotNull null
            Source(h.hash, h.name, provider, h.sizeGb, h.seeders,
                Release.quality(h.name), Release.tags(h.name), folder)
        }
    }

    /**
     * A null answer becomes an IllegalStateException instead of an empty list, so a failure stays
     * distinct from zero results.
     */
    internal suspend fun searchEasynews(queries: List<String>, q: ScrapeQuery, to: Int): List<Source> =
        searchEasynewsSources(this, queries, to, q) ?: error("Easynews gave no answer")

    internal suspend fun searchUsenet(
        indexers: List<NzbIndexer>, queries: List<String>, q: ScrapeQuery, to: Int,
    ): List<Source> =
        coroutineScope {
            // coroutineScope returns only after every child coroutine started in it has finished;
            // a null answer is thrown as in searchEasynews.
            searchUsenetSources(indexers, queries, this@Scrapers, to, q) ?: error("no indexer answered")
        }

    // ── Orchestration ───────────────────────────────────────────────
    private val _status = MutableStateFlow<List<ScrapeStatus>>(emptyList())
    val status: StateFlow<List<ScrapeStatus>> = _status

    /**
     * Replaces the entry whose provider name matches; a name not in the list leaves it unchanged,
     * so this only has effect once scrape has seeded the list.
     */
    internal fun update(provider: String, count: Int, done: Boolean, failed: Boolean = false) {
        _status.value = _status.value.map {
            if (it.provider == provider) ScrapeStatus(provider, count, done, failed) else it
        }
    }

    suspend fun scrape(q: ScrapeQuery): List<Source> = coroutineScope {
        // Seconds, clamped: a stored 90 becomes 60 and 2 becomes 5.
        val to = prefs.scrapeTimeout.coerceIn(5, 60)
        val jobs = mutableListOf<Job>()
        // Built once and shared by every name-based job; when empty, all name-based sources are
        // skipped.
        val nameQueries = NameSearch.queries(q)

        // built-in scrapers; anime-only ones skip non-anime queries and
        // name-based ones need at least one title query
        BUILT_IN_SCRAPERS.filter(::enabled).forEach { def ->
            if (def.id in ANIME_SCRAPERS && animeOnly(def) && !q.isAnime) return@forEach
            // These four kinds search by release name and go through name matching; the others
            // query by id.
            val isName = def.kind in setOf(
                ScraperKind.NYAA, ScraperKind.ANIMETOSHO,
                ScraperKind.PIRATEBAY, ScraperKind.TORRENTDOWNLOADS)
            if (isName && nameQueries.isEmpty()) return@forEach
            val base = baseUrl(def)
            jobs += Job(def.name, isName, run = ScraperSearch(def, this@Scrapers, base, q, to, nameQueries))
        }

        // Easynews (name-based), only with an active account
        if (easynews.active && nameQueries.isNotEmpty()) {
            jobs += Job("Easynews", true, {
                searchEasynews(nameQueries, q, to)
            })
        }

        // Usenet (NZB), only with active indexers and when NZBs are playable
        val indexers = usenet.active()
        // All three conditions must hold; nzbPlayable stays false until another component replaces
        // the lambda.
        if (indexers.isNotEmpty() && nameQueries.isNotEmpty() && nzbPlayable()) {
            jobs += Job("Usenet", true, {
                searchUsenet(indexers, nameQueries, q, to)
            })
        }

        // custom Stremio addons, labelled by the first part of their host name
        customAddons().forEachIndexed { i, base ->
            jobs += Job(runCatching {
                URI(base).host?.substringBefore('.')?.uppercase() ?: "ADDON ${i + 1}"
            }.getOrDefault("ADDON ${i + 1}")) { searchStremio(base, q, to) }
        }

        // Seeded before any job starts, one zero-count, not-done entry per job name.
        _status.value = jobs.map { ScrapeStatus(it.name, 0, false) }
        // Every job is started with async before the first await, so they run concurrently;
        // results are flattened in job order, not finishing order, which decides which duplicate
        // counts as first.
        val results = jobs.map { job ->
            async { scrapeJobResults(this@Scrapers, job, to, q) }
        }.map { it.await() }.flatten()

        // de-dupe by hash (multiple instances may report the same torrent);
        // the first hit stays unless it has no size and a later one does
        val byHash = LinkedHashMap<String, Source>()
        for (s in results) {
            val prev = byHash[s.hash]
            // If an earlier hit had 0.0 GB and a later one has 1.4, the later replaces it; an
            // earlier 2.0 is kept; a later 0.0 never replaces. Replacing keeps the key's original
            // position in the LinkedHashMap.
            if (prev != null && (prev.sizeGb != 0.0 || !(s.sizeGb > 0.0))) continue
            byHash[s.hash] = s
        }
        byHash.values.toList()
    }

    companion object {
        private val HASH_HEX = Regex("^[a-f0-9]{40}$")
        /**
         * Captures the token after "btih:" in a magnet link, in any letter case.
         */
        private val BTIH = Regex("btih:([a-zA-Z0-9]+)", RegexOption.IGNORE_CASE)
        private val HASH_IN_URL = Regex("(?<![a-fA-F0-9])([a-fA-F0-9]{40})(?![a-fA-F0-9])")

        /** Turns a manifest URL or stremio:// link into an addon base URL. */
        fun normalizeBase(raw: String): String {
            var u = raw.trim()
            if (u.startsWith("stremio://")) u = "https://" + u.removePrefix("stremio://")
            return u.removeSuffix("/").removeSuffix("/manifest.json").removeSuffix("/")
        }

        /** Lowercase 40-hex, from raw hex or base32 or a btih: magnet fragment. */
        fun normalizeHash(value: String?): String? {
            if (value.isNullOrBlank()) return null
            val v = value.trim()
            // When a btih: fragment is present only its value is used; otherwise the whole trimmed
            // input is tested.
            val hex = (BTIH.find(v)?.groupValues?.get(1) ?: v).lowercase()
            if (hex.matches(HASH_HEX)) return hex
            // A 32-character value is read as base32: 32 × 5 = 160 bits = 20 bytes = 40 hex
            // digits.
            if (hex.length == 32) {
                return try {
                    base32ToHex(hex.uppercase())
                } catch (e: Exception) { null }
            }
            return null
        }

        /** RFC 4648 base32 (upper case) to 40-char hex, or null. */
        private fun base32ToHex(s: String): String? {
            val sb = StringBuilder()
            var buffer = 0
            var bits = 0
            for (c in s) {
                val v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c)
                if (v < 0) return null
                // Each character adds 5 bits; bits counts those not yet written out.
                buffer = (buffer shl 5) or v
                // Once at least 8 bits are pending, the top 8 are emitted and the remainder kept:
                // from 0 pending, the first char leaves bits = 5, the second makes 10, emits one
                // byte via shr 2 and leaves bits = 2.
                if (bits + 5 >= 8) {
                    sb.append("%02x".format((buffer shr (bits - 3)) and 0xff))
                    bits -= 3
                } else {
                    bits += 5
                }
            }
            // Any result other than exactly 40 hex digits is rejected.
            return if (sb.length == 40) sb.toString() else null
        }

        /**
         * A series for season 1 episode 3 requests ".../stream/series/tt123:1:3.json".
         */
        fun stremioUrl(base: String, q: ScrapeQuery): String =
            if (q.isMovie) "$base/stream/movie/${q.imdbId}.json"
            else "$base/stream/series/${q.imdbId}:${q.season}:${q.episode}.json"

        /** Size ("1.2 GB", "850 MB") and seeders ("👤 42") in stream text. */
        private val SIZE = Regex("""((?:\d+,\d+\.\d+|\d+\.\d+|\d+,\d+|\d+)\s*(?:GB|GiB|Gb|MB|MiB|Mb))""", RegexOption.IGNORE_CASE)
        /**
         * Accepts "👤 42", "Seeders: 17" or "seeder 3" and captures the digits.
         */
        private val SEEDERS = Regex("""(?:👤|seeders?)\s*[:\s]*(\d+)""", RegexOption.IGNORE_CASE)

        /** Gigabytes from a human size string ("1.2 GB", "850 MB"); commas
         *  are dropped as thousands separators. */
        fun parseSizeGb(text: String?): Double {
            val m = SIZE.find((text ?: "").replace('\u00A0', ' ')) ?: return 0.0
            val t = m.groupValues[1]
            val nm = Regex("""[\d.,]+""").find(t) ?: return 0.0
            // The unit is whatever follows the number inside the match, e.g. "MB" in "850 MB".
            val unit = t.substring(t.indexOf(nm.value) + nm.value.length).trim()
            val v = nm.value.replace(",", "").toDoubleOrNull() ?: return 0.0
            // Megabyte units are divided by 1024: "850 MB" gives about 0.83, "1,536 MB" gives 1.5,
            // "2 GB" stays 2.0.
            return if (unit.lowercase().startsWith("m")) v / 1024.0 else v
        }

        /** Stream description lines carrying size / seeders / source info. */
        private val INFO_LINE = Regex("(💾|👤|⚙️)")
        /** Seeders from Stremio stream info text ("👤 42"). */
        fun parseSeeders(text: String?): Int =
            SEEDERS.find(text ?: "")?.groupValues?.get(1)?.toIntOrNull() ?: 0

        /** One Stremio stream → RawHit (infoHash / magnet / URL). */
        fun parseStremioStream(raw: JSONObject): RawHit? {
            val url = raw.str("url")
            // Prefers the explicit infoHash; otherwise a btih: fragment in the url can still
            // supply one.
            var hash = normalizeHash(raw.str("infoHash")) ?: normalizeHash(url)
            // "┈➤" separators become newlines so each segment lands on its own line.
            val desc = (raw.str("description") ?: raw.str("title") ?: "")
                .replace("┈➤", "\n")
            val lines = desc.split("\n").map { it.trim() }.filter { it.isNotBlank() }
            val hints = raw.optJSONObject("behaviorHints") ?: JSONObject()
            val filename = hints.str("filename").orEmpty()
            // The title is the first line with no info marker; the info text is the first line
            // that has one, or the whole description.
            val title = lines.firstOrNull { !it.contains(INFO_LINE) } .orEmpty()
            val info = lines.firstOrNull { it.contains(INFO_LINE) } ?: desc
            var size = parseSizeGb(info)
            val videoSize = hints.optDouble("videoSize", 0.0)
            // videoSize is in bytes and is used only when the text gave no size and it exceeds 1
            // MiB.
            if (size == 0.0 && videoSize > 1_048_576) size = videoSize / (1024.0 * 1024 * 1024)
            // A top-level fileIdx wins unless it is JSON null; otherwise behaviorHints is checked,
            // else null.
            val fileIdx = if (raw.has("fileIdx") && !raw.isNull("fileIdx")) raw.optInt("fileIdx")
                else if (hints.has("fileIdx")) hints.optInt("fileIdx") else null
            if (hash == null) {
                // no infohash — keep a direct/debrid link if it looks like one
                if (url != null && url.startsWith("http")) {
                    val label = filename.ifBlank { title.ifBlank { raw.str("name") ?: "Stream" } }
                    // The id is "url:" plus url.hashCode() in hex, so the same URL always yields
                    // the same key for dedupe; a direct hit carries no file index.
                    return RawHit("url:${url.hashCode().toString(16)}", label, size, parseSeeders(info),
                        null, url)
                }
                return null
            }
            // Name order: behaviorHints filename, then the title line, then "name", then the hash
            // itself.
            val name = filename.ifBlank { title.ifBlank { raw.str("name") ?: hash } }
            return RawHit(hash, name, size, parseSeeders(info), fileIdx)
        }
    }
}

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
 * Ids checked by scrape: when animeOnly is on for them, they are skipped for non-anime queries.
 */
val ANIME_SCRAPERS: Set<String> = setOf("nyaa", "animetosho")

/** Nyaa categories offered as chips (value, label). "0_0" = all categories. */
val NYAA_CATEGORIES: List<Pair<String, String>> = listOf(
    "0_0" to "All categories",
    "1_2" to "Anime · English-translated",
    "1_0" to "Anime · all",
)
