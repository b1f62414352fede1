package com.ixlato.valflix.scrape

import com.ixlato.valflix.core.Http
import com.ixlato.valflix.core.objects
import com.ixlato.valflix.core.str
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Name-based torrent searches against Nyaa, AnimeTosho, a PirateBay JSON API and TorrentDownloads,
 * plus the query building and release-name matching used to filter their hits.
 */
internal object NameSearch {

    const val BROWSER_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/124.0.0.0 Safari/537.36"
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private val item = Regex("<item>(.*?)</item>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

    /* ------------------------------------------------------------------ queries */

    /** Lowercase alphanumerics + single spaces, the form names are compared in. */
    fun clean(s: String): String = s.lowercase()
        .replace("&", " and ")
        .replace(Regex("['’`]"), "")
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()

    /** Search strings for the title and its aliases, at most [max] of them, without duplicates. */
    fun queries(q: ScrapeQuery, max: Int = 4): List<String> {
        val base = clean(q.title)
        // A title that cleans to nothing yields no queries at all.
        if (base.isBlank()) return emptyList()
        // An insertion-ordered set is used so title forms come before alias forms when take(max)
        // cuts the list.
        val out = linkedSetOf<String>()
        val aliases = q.aliases.map { clean(it) }.filter { it.isNotBlank() && it != base }
        if (q.isMovie) {
            out.add(if (q.year > 0) "$base ${q.year}" else base)
            aliases.forEach { out.add(if (q.year > 0) "$it ${q.year}" else it) }
        } else {
            // A missing season or episode defaults to 1. With season 2, episode 3 the result is
            // "title S02E03".
            val s = q.season ?: 1
            val e = q.episode ?: 1
            out.add("$base S%02dE%02d".format(s, e))
            q.absoluteEpisode?.takeIf { q.isAnime && it > 0 }?.let {
                out.add("$base - %02d".format(it))    // anime fan-sub style
                out.add("$base $it")                  // the same, without the separator
            }
            aliases.take(2).forEach { out.add("$it S%02dE%02d".format(s, e)) }
            // Only the first alias gets the fan-sub "- NN" form.
            if (q.isAnime) aliases.take(1).forEach { q.absoluteEpisode?.let { abs -> out.add("$it - %02d".format(abs)) } }
        }
        return out.take(max)
    }

    /* ------------------------------------------------------------------ matching */

    private val yearRe = Regex("(?<!\\d)(19\\d{2}|20\\d{2})(?!\\d)")

    /**
     * True when the release name, with leading bracket tags removed, equals or starts with the
     * title or one of the aliases (also compared without a leading "the").
     */
    fun titleMatches(release: String, q: ScrapeQuery): Boolean {
        val name = clean(leadingTags.replace(release, ""))
        val ids = (listOf(q.title) + q.aliases).map { clean(it) }.filter { it.isNotBlank() }.distinct()
        return ids.any { id ->
            val bare = id.removePrefix("the ")
            // A trailing space is required, so "dune" matches "dune part two 2024" but not "dunes
            // 2020".
            name == id || name.startsWith("$id ") || name == bare || name.startsWith("$bare ")
        }
    }

    fun yearMatches(release: String, year: Int): Boolean {
        // A year of zero or less means unknown, and every release passes.
        if (year <= 0) return true
        val years = yearRe.findAll(release).map { it.value.toInt() }.toList()
        // A name with no year is accepted here; the title check has to reject it.
        if (years.isEmpty()) return true // no year in the name
        // Off-by-one years are tolerated, so 2023 accepts 2022 to 2024. The regex skips digits
        // next to other digits, so "1080p" never counts as a year.
        return years.any { kotlin.math.abs(it - year) <= 1 }
    }

    /**
     * This strips repeated bracket groups and the separators after them, so "[Group] (1080p)
     * Title.S01" becomes "Title.S01". Any closing bracket ends a group.
     */
    private val leadingTags = Regex("^(\\s*[\\[(【][^\\])】]*[\\])】][\\s._-]*)+")

    /**
     * Checks a release against the requested absolute episode:
     *
     * - the absolute number (or the episode number in season one) appears within the first 40
     *   characters after the matched title, alone or after `e`/`ep`/`episode` → returns "";
     * - an `NN-NN` range covers the absolute number → returns "season";
     * - otherwise, or without an absolute episode → null.
     */
    fun absoluteMatch(release: String, q: ScrapeQuery): String? {
        val abs = q.absoluteEpisode ?: return null
        val name = clean(leadingTags.replace(release, ""))
        val matchedTitle = (listOf(q.title) + q.aliases).map { clean(it) }.filter { it.isNotBlank() }
            .firstOrNull { name.startsWith("$it ") }
        val rest = if (matchedTitle != null) name.removePrefix("$matchedTitle ") else name
        // In season one the season episode number is accepted as well as the absolute one, because
        // there the two usually coincide.
        val targets = listOfNotNull(abs, q.episode.takeIf { q.season == 1 }).distinct()
        // Only the first 40 characters after the title are searched. With absolute 5, "05 1080p",
        // "ep05" and "e05v2 x264" all match, and leading zeros are ignored.
        if (targets.any { Regex("(?:^| )(?:e|ep|episode )?0*$it(?:v\\d+)?(?: |$)").containsMatchIn(rest.take(40)) }) return ""
        // This runs on the uncleaned name so the hyphen survives. The guards keep resolutions and
        // codecs out: nothing after a digit or "x", and no "p" after the range.
        val pairs = Regex("(?<![\\dx])0*(\\d{1,4})\\s*[-~]\\s*0*(\\d{1,4})(?![\\dp])", RegexOption.IGNORE_CASE)
            .findAll(leadingTags.replace(release, ""))
        for (m in pairs) {
            val lo = m.groupValues[1].toInt()
            val hi = m.groupValues[2].toInt()
            // Ranges that are reversed, empty, or 500 or more wide are ignored. With absolute 7,
            // "Title 01-12" returns "season".
            if (hi <= lo || hi - lo >= 500) continue
            if (lo <= abs && abs <= hi) return "season"
        }
        return null
    }

    /* ------------------------------------------------------------------ search plumbing */

    /**
     * Runs every query concurrently, each under its own [timeoutSec]; a failed or timed-out
     * query counts as no hits. The results are merged and de-duplicated by hash.
     */
    suspend fun merged(
        queries: List<String>,
        timeoutSec: Int,
        search: suspend (String) -> List<RawHit>,
    ): List<RawHit> = coroutineScope {
        val jobs = queries.map { query ->
            async {
                // runCatching turns an exception into null, so one failing source or query never
                // cancels its siblings.
                withTimeoutOrNull(timeoutSec * 1000L) { runCatching { search(query) }.getOrNull() }
                    ?: emptyList()
            }
        }
        // distinctBy keeps the first occurrence, so hits from earlier queries win over later ones.
        jobs.map { it.await() }.flatten().distinctBy { it.hash }
    }

    private fun tag(block: String, name: String): String {
        val m = Regex("<$name>(.*?)</$name>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(block)
            ?: return ""
        val raw = m.groupValues[1].trim()
        val cd = Regex("<!\\[CDATA\\[(.*?)]]>", RegexOption.DOT_MATCHES_ALL).find(raw)
        // The CDATA wrapper is unwrapped if present; otherwise the raw text is used, and five
        // entities are decoded.
        return (cd?.groupValues?.get(1)?.trim() ?: raw).replace("&amp;", "&").replace("&quot;", "\"")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'")
    }

    /** Bytes to GiB; 0 when the value is missing or not a positive number. */
    private fun gbFromBytes(v: Any?): Double {
        val n = v?.toString()?.toDoubleOrNull() ?: 0.0
        // 1 shl 30 is 1073741824, so 2147483648 bytes gives 2.0.
        return if (n > 0.0) n / (1 shl 30) else 0.0
    }

    /* ------------------------------------------------------------------ Nyaa (RSS) */

    suspend fun nyaa(base: String, query: String, category: String, timeout: Int): List<RawHit> {
        val url = "$base/?page=rss&c=$category&f=0&q=${enc(query)}"
        val r = Http.get(
            url,
            mapOf("User-Agent" to BROWSER_UA, "Accept" to "application/rss+xml, application/xml, text/xml, */*"),
            timeout,
        )
        if (!r.ok) return emptyList()
        return item.findAll(r.body).mapNotNull { m ->
            val block = m.groupValues[1]
            val hash = Scrapers.normalizeHash(tag(block, "nyaa:infoHash")) ?: return@mapNotNull null
            val title = tag(block, "title")
            if (title.isBlank()) return@mapNotNull null
            RawHit(
                hash = hash,
                name = title,
                sizeGb = Scrapers.parseSizeGb(tag(block, "nyaa:size")),
                seeders = tag(block, "nyaa:seeders").toIntOrNull() ?: 0,
            )
        }.toList()
    }

    /* ------------------------------------------------------------------ AnimeTosho (JSON) */

    suspend fun animeTosho(base: String, query: String, timeout: Int): List<RawHit> {
        val url = "$base/json?q=${enc(query)}"
        val r = Http.get(url, timeout = timeout)
        if (!r.ok) return emptyList()
        return r.arr()?.objects().orEmpty().mapNotNull { o ->
            val hash = Scrapers.normalizeHash(str(o, "info_hash")) ?: return@mapNotNull null
            val name = str(o, "torrent_name") ?: str(o, "title") ?: return@mapNotNull null
            RawHit(hash, name, gbFromBytes(o.opt("total_size")), o.optInt("seeders", 0), null)
        }
    }

    /* ------------------------------------------------------------------ PirateBay TPB clone (JSON) */

    suspend fun pirateBay(base: String, query: String, timeout: Int): List<RawHit> {
        val url = "$base/q.php?q=${enc(query)}&cat=0"
        val r = Http.get(url, timeout = timeout)
        if (!r.ok) return emptyList()
        return r.arr()?.objects().orEmpty().mapNotNull { o ->
            val name = o.optString("name").trim()
            // Rows with this exact name are a placeholder for an empty result, not real hits.
            if (name.isBlank() || name.equals("No results returned", true)) return@mapNotNull null
            // either key spelling; an all-zero hash is skipped
            val hash = Scrapers.normalizeHash(str(o, "info_hash") ?: str(o, "infoHash"))
                ?.takeIf { h -> h.any { c -> c != '0' } }
                ?: return@mapNotNull null
            RawHit(
                hash = hash,
                name = name,
                sizeGb = gbFromBytes(o.opt("size")),
                seeders = o.optString("seeders").toIntOrNull() ?: 0,
            )
        }
    }

    /* ------------------------------------------------------------------ TorrentDownloads (rss.xml + info HTML) */

    suspend fun torrentDownloads(
        base: String, query: String, movie: Boolean, withInfo: Boolean, timeout: Int,
    ): List<RawHit> = coroutineScope {
        val headers = mapOf("User-Agent" to BROWSER_UA, "Accept" to "application/rss+xml, application/xml, text/xml, text/html, */*")
        val rss = async {
            // The category is 4 for movies and 8 otherwise.
            val cid = if (movie) 4 else 8
            // URLEncoder encodes spaces as "+", which is rewritten here as %20.
            val url = "$base/rss.xml?new=1&type=search&cid=$cid&search=${enc(query).replace("+", "%20")}"
            val r = Http.get(url, headers, timeout)
            if (!r.ok) emptyList() else item.findAll(r.body).mapNotNull { m ->
                val block = m.groupValues[1]
                val hash = Scrapers.normalizeHash(tag(block, "info_hash")) ?: return@mapNotNull null
                val title = tag(block, "title")
                if (title.isBlank()) return@mapNotNull null
                // the size is either a plain byte count or a human-readable size
                val szRaw = tag(block, "size")
                // The isNotBlank check is needed because all() is true on an empty string, and an
                // empty size would otherwise be read as bytes.
                val size = if (szRaw.all { it.isDigit() } && szRaw.isNotBlank()) gbFromBytes(szRaw) else Scrapers.parseSizeGb(szRaw)
                RawHit(hash, title, size, tag(block, "seeders").toIntOrNull() ?: 0, null)
            }.toList()
        }
        val info = async {
            if (!withInfo) return@async emptyList<RawHit>()
            val r = Http.get("https://www.torrentdownload.info/search?q=${enc(query)}", headers, timeout)
            if (!r.ok) return@async emptyList<RawHit>()
            // removes HTML tags from a table cell
            val stripTags = { s: String -> Regex("<[^>]+>").replace(s, "") }
            Regex("<tr.*?>(.*?)</tr>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).findAll(r.body).mapNotNull { m ->
                val row = m.groupValues[1]
                // skip header rows and rows with nofollow links
                if (row.contains("<th", true) || row.contains("nofollow", true)) return@mapNotNull null
                val cells = Regex("<td.*?>(.+?)</td>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                    .findAll(row).map { it.groupValues[1] }.toList()
                // At least three cells are needed because the size is read from cells[2]. The
                // seeders cell, cells[3], is optional.
                if (cells.size < 3) return@mapNotNull null
                val path = Regex("href\\s*=\\s*[\"']/([^\"']+)[\"']", RegexOption.IGNORE_CASE).find(cells[0])
                    ?.groupValues?.get(1) ?: return@mapNotNull null
                // the link path is /<hash>/<url-encoded name>
                val parts = path.split('/')
                if (parts.size < 2) return@mapNotNull null
                val hash = Scrapers.normalizeHash(parts[0]) ?: return@mapNotNull null
                // A name with a malformed escape drops its row alone.
                val name = (runCatching { URLDecoder.decode(parts[1], "UTF-8") }.getOrNull() ?: return@mapNotNull null).replace("&amp;", "&").replace('-', ' ').replace('_', ' ').trim()
                val seeders = stripTags(if (3 < cells.size) cells[3] else "").filter { it.isDigit() }.toIntOrNull() ?: 0
                RawHit(hash, name, Scrapers.parseSizeGb(stripTags(cells[2])), seeders, null)
            }.toList()
        }
        // both sources can list the same hash; keep the entry with the larger size.
        val best = LinkedHashMap<String, RawHit>()
        for (hit in rss.await() + info.await()) {
            val seen = best[hit.hash]
            // The fallback is -1.0 so a first hit of size 0 is still stored. The check is strict,
            // so on equal sizes the RSS entry, which comes first, is kept.
            if ((seen?.sizeGb ?: -1.0) < hit.sizeGb) best[hit.hash] = hit
        }
        best.values.toList()
    }
}
