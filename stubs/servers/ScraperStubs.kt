// Stand-in for the source scrapers ValFlix queries: the Stremio add-ons (Torrentio, Comet,
// MediaFusion and a user-added one, including Torrentio's debrid cache markers), Zilean, Torz
// (StremThru), Nyaa, AnimeTosho, apibay, TorrentDownloads, torrentdownload.info, Easynews and a
// Newznab indexer, all answering from stubs/data/releases.json.
package stubs.servers

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/** The releases: per title, hash, name, seeders, files, and which debrid services have them cached. */
internal object Releases {
    class File(val path: String, val bytes: Long) { val base get() = path.substringAfterLast('/') }
    class Release(o: JSONObject) {
        val imdb: String = o.getString("imdb")
        val hash: String = o.getString("hash")
        val name: String = o.getString("name")
        val seeders = o.getInt("seeders")
        val cached = o.getJSONArray("cached").strings().toSet()
        val files = o.getJSONArray("files").let { a -> (0 until a.length()).map { File(a.getJSONArray(it).getString(0), a.getJSONArray(it).getLong(1)) } }
        val size get() = files.sumOf { it.bytes }
        val title get() = Catalog.byImdb(imdb)
        val movie get() = title?.let { Catalog.typeOf(it) == "movie" } ?: true
        val videos get() = files.filter { isVideo(it.path) }
        /** The file index for an episode (null for none), or of the largest video for a movie. */
        fun fileFor(season: Int?, episode: Int?): Int? = if (season == null) files.indexOf(videos.maxByOrNull { it.bytes }).takeIf { it >= 0 }
            else files.indexOfFirst { isVideo(it.path) && episodeOf(it.base) == (season to episode) }.takeIf { it >= 0 }
        /** SxxEyy, or a fan-sub's " - NN" counted across the show's seasons. */
        fun episodeOf(file: String): Pair<Int, Int>? {
            Regex("[Ss](\\d{1,2})[Ee](\\d{1,3})").find(file)?.let { return it.groupValues[1].toInt() to it.groupValues[2].toInt() }
            val abs = Regex(" - (\\d{1,3})\\b").find(file)?.groupValues?.get(1)?.toInt() ?: return null
            return title?.let { Catalog.episodes(it).getOrNull(abs - 1) }
        }
    }

    val all: List<Release> by lazy { Data.arr("releases.json").objs().map(::Release) }
    fun byHash(h: String?) = all.firstOrNull { it.hash.equals(h, ignoreCase = true) }
    fun inMagnet(magnet: String?) = Regex("btih:([a-fA-F0-9]{40})").find(magnet ?: "")?.groupValues?.get(1)?.lowercase()
    fun isVideo(path: String) = path.substringAfterLast('.').lowercase() in setOf("mkv", "mp4", "avi", "m4v") && "sample" !in path.lowercase()

    /** Releases of a title; for an episode, those holding its file, with the file's index. */
    fun forTitle(imdb: String, season: Int?, episode: Int?): List<Pair<Release, Int>> =
        all.filter { it.imdb == imdb }.mapNotNull { r -> r.fileFor(season, episode)?.let { r to it } }.sortedByDescending { it.first.seeders }

    /** Releases whose name holds every word of the query. */
    fun search(query: String): List<Release> = words(query).let { q ->
        if (q.isEmpty()) emptyList() else all.filter { words(it.name).containsAll(q) }.sortedByDescending { it.seeders }
    }
    fun words(s: String) = s.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }

    fun quality(name: String) = name.lowercase().let {
        when { "2160p" in it -> "4k"; "1080p" in it -> "1080p"; "720p" in it -> "720p"; else -> "SD" }
    }
    fun gb(bytes: Long) = if (bytes >= 1L shl 30) "%.2f GB".format(bytes / 1073741824.0) else "${bytes shr 20} MB"
    fun gib(bytes: Long) = "%.1f GiB".format(bytes / 1073741824.0)
    fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.trim().toByteArray()).joinToString("") { "%02x".format(it) }
}

internal object ScraperStubs {
    /** The Stremio add-on hosts (the built-in instances and a user-added one), with the label each shows. */
    val stremio = mapOf("torrentio.strem.fun" to "Torrentio", "comet.feels.legal" to "Comet", "comet.stremio.ru" to "Comet",
        "cometfortheweebs.midnightignite.me" to "Comet", "mediafusionfortheweebs.midnightignite.me" to "MediaFusion",
        "mediafusion.elfhosted.com" to "MediaFusion", "addon.stub.example" to "Stub Add-on")

    /** {config}/stream/{movie|series}/{tt}[:s:e].json; a realdebrid= or alldebrid= config marks what that account has cached. */
    fun stremio(r: Req): Resp {
        val p = r.parts()
        // A stream's link under a debrid config: the add-on redirects to that service's link for the file.
        if (p.size == 6 && p[0] in setOf("realdebrid", "alldebrid")) {
            val service = if (p[0] == "realdebrid") "rd" else "ad"
            val f = Releases.byHash(p[2])?.takeIf { service in it.cached && Devices.valid(service, p[1]) }?.files?.getOrNull(p[4].toIntOrNull() ?: -1)
            return f?.let { Resp.redirect(Media.link(it.base, it.bytes)) } ?: Resp.notFound()
        }
        val at = p.indexOf("stream").takeIf { it >= 0 && p.size == it + 3 } ?: return Resp.notFound()
        val config = p.take(at).joinToString("/")
        val id = p[at + 2].removeSuffix(".json").split(':')
        val season = id.getOrNull(1)?.toIntOrNull(); val episode = id.getOrNull(2)?.toIntOrNull()
        val label = stremio.getValue(r.host)
        val debrid = Regex("(realdebrid|alldebrid)=([^|/]+)").find(config)?.let {
            if (it.groupValues[1] == "realdebrid") Triple("rd", "RD", it.groupValues[2]) else Triple("ad", "AD", it.groupValues[2])
        }
        val streams = Releases.forTitle(id[0], season, episode).map { (rel, idx) ->
            val file = rel.files[idx]
            val q = Releases.quality(rel.name)
            val title = listOfNotNull(rel.name, file.base.takeIf { rel.files.size > 1 }, "👤 ${rel.seeders} 💾 ${Releases.gb(file.bytes)} ⚙️ $label")
            val o = JSONObject().put("title", title.joinToString("\n"))
                .put("behaviorHints", JSONObject().put("bingeGroup", "$label|$q").put("filename", file.base).put("videoSize", file.bytes))
            if (debrid == null) o.put("name", "$label\n$q").put("infoHash", rel.hash).put("fileIdx", idx)
            else {
                val (service, short, key) = debrid
                val mark = if (service in rel.cached && Devices.valid(service, key)) "[$short+]" else "[$short download]"
                o.put("name", "$mark $label\n$q")
                    .put("url", "https://${r.host}/${if (service == "rd") "realdebrid" else "alldebrid"}/$key/${rel.hash}/null/$idx/${enc(file.base)}")
            }
        }
        return Resp.json(JSONObject().put("streams", jsonArray(streams)))
    }

    fun zilean(r: Req): Resp {
        if (r.path != "/dmm/filtered") return Resp.notFound()
        return Resp.json(jsonArray(Releases.forTitle(r.q("ImdbId").orEmpty(), r.q("Season")?.toIntOrNull(), r.q("Episode")?.toIntOrNull())
            .map { (rel, _) -> JSONObject().put("info_hash", rel.hash).put("raw_title", rel.name).put("size", "${rel.size}").put("imdb_id", rel.imdb) }))
    }

    fun torz(r: Req): Resp {
        if (r.path != "/v0/torrents") return Resp.notFound()
        val id = r.q("sid").orEmpty().split(':')
        return Resp.json(JSONObject().put("data", JSONObject().put("items", jsonArray(
            Releases.forTitle(id[0], id.getOrNull(1)?.toIntOrNull(), id.getOrNull(2)?.toIntOrNull()).map { (rel, _) ->
                JSONObject().put("hash", rel.hash).put("name", rel.name).put("size", rel.size).put("seeders", rel.seeders)
            }))))
    }

    /** Anime sites list the releases of anime titles only. */
    private fun anime(q: String) = Releases.search(q).filter { rel -> rel.title?.let { Catalog.isAnime(it) } == true }

    fun nyaa(r: Req): Resp {
        val c = r.q("c") ?: "0_0"
        // Only the categories 0_0, 1_0 and 1_2 give hits, and a q with no words gives no items,
        // unlike Nyaa, which lists its latest uploads for an empty search.
        val hits = if (c == "0_0" || c == "1_0" || c == "1_2") anime(r.q("q").orEmpty()) else emptyList()
        // Each item's download link is built from the first seven characters of the hash, and
        // leechers is always 0, unlike Nyaa, whose links carry a numeric torrent id and whose peer
        // counts are live.
        return rss("Nyaa - \"${r.q("q")}\"", "xmlns:nyaa=\"https://nyaa.si/xmlns/nyaa\"", hits.map { rel ->
            "<title>${xml(rel.name)}</title><link>https://nyaa.si/download/${rel.hash.take(7)}.torrent</link>" +
                "<nyaa:seeders>${rel.seeders}</nyaa:seeders><nyaa:leechers>0</nyaa:leechers><nyaa:infoHash>${rel.hash}</nyaa:infoHash>" +
                "<nyaa:categoryId>1_2</nyaa:categoryId><nyaa:category>Anime - English-translated</nyaa:category><nyaa:size>${Releases.gib(rel.size)}</nyaa:size>"
        })
    }

    /**
     * Leechers is always 0 for every release here, where AnimeTosho reports the counts it gets
     * from the torrent's trackers.
     */
    fun animeTosho(r: Req): Resp = if (r.path != "/json") Resp.notFound() else Resp.json(jsonArray(anime(r.q("q").orEmpty()).map { rel ->
        JSONObject().put("title", rel.name).put("torrent_name", rel.name).put("info_hash", rel.hash).put("total_size", rel.size)
            .put("seeders", rel.seeders).put("leechers", 0).put("status", "complete")
    }))

    fun apibay(r: Req): Resp {
        if (r.path != "/q.php") return Resp.notFound()
        // Leechers is always "0" in these rows, where apibay gives each torrent's actual leecher
        // count.
        val rows = Releases.search(r.q("q").orEmpty()).map { rel ->
            JSONObject().put("name", rel.name).put("info_hash", rel.hash.uppercase()).put("seeders", "${rel.seeders}").put("leechers", "0")
                .put("size", "${rel.size}").put("num_files", "${rel.files.size}").put("category", if (rel.movie) "207" else "208").put("imdb", rel.imdb)
        }.ifEmpty { listOf(JSONObject().put("name", "No results returned").put("info_hash", "0".repeat(40)).put("seeders", "0").put("size", "0")) }
        return Resp.json(jsonArray(rows))
    }

    /** rss.xml?type=search&cid=4 (movies) or 8 (TV)&search=… */
    fun torrentDownloads(r: Req): Resp {
        if (r.path != "/rss.xml") return Resp.notFound()
        val movies = r.q("cid") == "4"
        val hits = Releases.search(r.q("search").orEmpty()).filter { it.movie == movies }
        return rss("TorrentDownloads", "", hits.map { rel ->
            "<title>${xml(rel.name)}</title><link>https://www.torrentdownloads.pro/torrent/${rel.hash.take(8)}/</link><size>${rel.size}</size>" +
                "<seeders>${rel.seeders}</seeders><leechers>0</leechers><info_hash>${rel.hash.uppercase()}</info_hash><category_id>${r.q("cid")}</category_id>"
        })
    }

    fun torrentDownloadInfo(r: Req): Resp {
        if (r.path != "/search") return Resp.notFound()
        // Every row is dated "1 year ago" and shows 0 leechers, where torrentdownload.info shows
        // each torrent's actual age and peer counts.
        val rows = Releases.search(r.q("q").orEmpty()).joinToString("\n") { rel ->
            "<tr><td class=\"tdleft\"><div class=\"tt-name\"><a href=\"/${rel.hash.uppercase()}/${enc(rel.name)}\">${xml(rel.name)}</a></div></td>" +
                "<td class=\"tdnormal\">1 year ago</td><td class=\"tdnormal\">${Releases.gb(rel.size)}</td><td class=\"tdseed\">${rel.seeders}</td>" +
                "<td class=\"tdleech\">0</td></tr>"
        }
        return Resp.text(200, "<html><body><table class=\"table2\"><tr><th>Torrent Name</th><th>Added</th><th>Size</th><th>Seeders</th>" +
            "<th>Leechers</th></tr>\n$rows\n</table></body></html>", "text/html")
    }

    private fun rss(title: String, ns: String, items: List<String>) = Resp.text(200,
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" $ns><channel><title>${xml(title)}</title>\n" +
            items.joinToString("\n") { "<item>$it</item>" } + "\n</channel></rss>", "application/rss+xml")
    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    // ---- Easynews: every video file of a release is one searchable file ----

    private fun easynewsUser(r: Req) = r.basicUser?.let { (u, p) ->
        Data.accounts.getJSONObject("easynews").getJSONObject("users").optString(u, "\u0000") == p
    } == true
    private fun fileId(rel: Releases.Release, f: Releases.File) = Releases.md5(rel.hash + f.path).uppercase()
    private val files get() = Releases.all.flatMap { rel -> rel.videos.map { rel to it } }

    fun easynews(r: Req): Resp {
        if (!easynewsUser(r)) return Resp.text(401, "Authorization Required", "text/plain")
        val p = r.parts()
        if (p.firstOrNull() == "dl" && p.size == 5) {
            val (rel, f) = files.firstOrNull { (rel, f) -> fileId(rel, f) == p[3].substringBeforeLast('.') } ?: return Resp.notFound()
            return Resp.redirect(Media.link(f.base, f.bytes))
        }
        if (r.path != "/2.0/search/solr-search/advanced") return Resp.notFound()
        val q = Releases.words(r.q("gps").orEmpty())
        val hits = files.filter { (_, f) -> q.isNotEmpty() && Releases.words(f.base).containsAll(q) }
        return Resp.json(JSONObject().put("results", hits.size).put("dlFarm", "auto").put("dlPort", 443).put("data", jsonArray(hits.map { (rel, f) ->
            val minutes = rel.title?.let { Catalog.runtime(it) } ?: 0
            val width = when (Releases.quality(f.base)) { "4k" -> 3840; "1080p" -> 1920; "720p" -> 1280; else -> 720 }
            JSONObject().put("0", fileId(rel, f)).put("10", f.base.substringBeforeLast('.')).put("11", "." + f.base.substringAfterLast('.'))
                .put("14", if (minutes >= 60) "${minutes / 60}h ${minutes % 60}m" else "${minutes}m").put("rawSize", f.bytes)
                .put("4", Releases.gb(f.bytes)).put("width", width).put("type", "VIDEO").put("virus", false)
        })))
    }

    // ---- Newznab indexer (a host a user types into Settings) ----

    fun nzbLink(rel: Releases.Release) = "https://indexer.stub.example/api?t=get&id=${rel.hash}"

    fun newznab(r: Req): Resp {
        if (r.path.removeSuffix("/") != "/api") return Resp.notFound()
        if (r.q("apikey") !in Data.keys("newznab"))
            return Resp.json(JSONObject().put("error", JSONObject().put("code", "100").put("description", "Incorrect user credentials (wrong API key)")))
        // Only caps and search are answered, and any other t, including the t=get that nzbLink
        // writes into every search result, gets error 202, whereas a Newznab indexer answers t=get
        // with the NZB file.
        return when (r.q("t")) {
            "caps" -> Resp.json(JSONObject().put("server", JSONObject().put("title", "Stub Indexer")).put("limits", JSONObject().put("max", "100"))
                .put("searching", JSONObject().put("search", JSONObject().put("available", "yes").put("supportedParams", "q")))
                .put("categories", JSONObject().put("category", JSONArray().put(JSONObject().put("id", "2000").put("name", "Movies"))
                    .put(JSONObject().put("id", "5000").put("name", "TV")))))
            "search" -> {
                val cats = r.q("cat")?.split(',')?.map { it.take(1) }
                val hits = Releases.search(r.q("q").orEmpty()).filter { cats == null || (if (it.movie) "2" else "5") in cats }
                    .take(r.q("limit")?.toIntOrNull() ?: 100)
                Resp.json(JSONObject().put("channel", JSONObject().put("title", "Stub Indexer").put("item", jsonArray(hits.map { rel ->
                    val cat = if (rel.movie) "2040" else "5040"
                    JSONObject().put("title", rel.name).put("guid", rel.hash).put("link", nzbLink(rel)).put("category", cat)
                        .put("enclosure", JSONObject().put("@attributes", JSONObject().put("url", nzbLink(rel)).put("length", "${rel.size}")
                            .put("type", "application/x-nzb")))
                        .put("attr", JSONArray().put(attr("category", cat)).put(attr("size", "${rel.size}")))
                }))))
            }
            else -> Resp.json(JSONObject().put("error", JSONObject().put("code", "202").put("description", "No such function")))
        }
    }

    private fun attr(name: String, value: String) = JSONObject().put("@attributes", JSONObject().put("name", name).put("value", value))
}
