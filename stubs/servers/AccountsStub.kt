// Stand-in for the watch-tracking services: Trakt (api.trakt.tv, auth.trakt.tv), Simkl
// (api.simkl.com) and MDBList (api.mdblist.com). Each account's watchlist, history and playback
// start from stubs/data/accounts.json and are kept in memory, changed by the calls that change them.
package stubs.servers

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** One account's library. type is "movie" or "tv"; season and episode are set for episodes. */
internal class Library(conf: JSONObject) {
    class Entry(val type: String, val tmdb: Int, val season: Int?, val episode: Int?, var at: String, var progress: Double)

    val watchlist = conf.optJSONArray("watchlist").objs().map(::entry).toMutableList()
    val history = conf.optJSONArray("history").objs().map(::entry).toMutableList()
    val playback = conf.optJSONArray("playback").objs().map(::entry).toMutableList()
    val hidden = conf.optJSONArray("hidden").objs().map(::entry)

    private fun entry(o: JSONObject) = Entry(if (o.has("movie")) "movie" else "tv", o.optInt("movie", o.optInt("show")),
        o.opt("season") as? Int, o.opt("episode") as? Int, o.getString("at"), o.optDouble("progress", 0.0))

    fun watched(type: String, tmdb: Int) = history.filter { it.type == type && it.tmdb == tmdb }
    fun episodesWatched(show: Int) = watched("tv", show).mapNotNull { e -> e.season?.let { it to e.episode!! } }.toSet()
    /** The first episode of the show not yet watched, in order. */
    fun nextEpisode(show: JSONObject): Pair<Int, Int>? =
        episodesWatched(show.getInt("id")).let { done -> Catalog.episodes(show).firstOrNull { it !in done } }
    fun same(e: Entry, type: String, tmdb: Int, season: Int?, episode: Int?) =
        e.type == type && e.tmdb == tmdb && e.season == season && e.episode == episode

    /** Marks the item watched now and drops its paused playback. */
    fun watch(type: String, tmdb: Int, season: Int?, episode: Int?) {
        history += Entry(type, tmdb, season, episode, now(), 100.0)
        playback.removeAll { same(it, type, tmdb, season, episode) }
    }

    companion object {
        fun now(): String = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now())
        fun latest(entries: List<Entry>) = entries.maxOfOrNull { it.at }
    }
}

internal object TraktStub {
    private val conf get() = Data.accounts.getJSONObject("trakt")
    private val lib by lazy { Library(conf) }

    /** A movie or show as Trakt embeds it. */
    private fun media(type: String, tmdb: Int): JSONObject? = Catalog.find(type, tmdb)?.let { o ->
        JSONObject().put("title", Catalog.title(o)).put("year", Catalog.year(o)).put("ids", JSONObject().put("trakt", tmdb)
            .put("slug", Catalog.title(o).lowercase().replace(Regex("[^a-z0-9]+"), "-")).put("imdb", o.getString("imdb_id")).put("tmdb", tmdb))
    }
    private fun key(type: String) = if (type == "movie") "movie" else "show"
    private fun tokenAnswer(device: String?) = Resp.json(JSONObject().put("access_token", Devices.issue("trakt", device))
        .put("refresh_token", Devices.issue("trakt-refresh")).put("token_type", "bearer").put("expires_in", 7776000)
        .put("scope", "public").put("created_at", Instant.now().epochSecond))

    fun auth(r: Req): Resp = synchronized(lib) {
        val known = r.json.optString("client_id") in Data.clientIds("trakt")
        when (r.path) {
            "/oauth/device/code" -> if (!known) Resp.json(403, JSONObject().put("error", "invalid_client")) else Devices.start("trakt").let { (d, u) ->
                Resp.json(JSONObject().put("device_code", d).put("user_code", u).put("verification_url", "https://trakt.tv/activate")
                    .put("expires_in", Devices.expiresIn).put("interval", Devices.interval))
            }
            "/oauth/device/token" -> when (Devices.poll("trakt", r.json.optString("code")).takeIf { known }) {
                null -> Resp.json(404, JSONObject())
                false -> Resp.json(400, JSONObject())
                true -> tokenAnswer(r.json.optString("code"))
            }
            "/oauth/token" -> if (known && Devices.valid("trakt-refresh", r.json.optString("refresh_token"))) tokenAnswer(null)
                else Resp.json(401, JSONObject().put("error", "invalid_grant"))
            else -> Resp.notFound()
        }
    }

    fun api(r: Req): Resp = synchronized(lib) { route(r) }

    private fun route(r: Req): Resp {
        if (r.header("trakt-api-key") !in Data.clientIds("trakt")) return Resp.json(403, JSONObject().put("error", "invalid api key"))
        if (!Devices.valid("trakt", r.bearer)) return Resp.json(401, JSONObject().put("error", "invalid_token"))
        val p = r.parts()
        // Only limit is read here, with 1000 when it is absent or not a number, and any page
        // parameter is ignored. Trakt pages these lists, but in this stub every page repeats the
        // first rows.
        val limit = r.q("limit")?.toIntOrNull() ?: 1000
        return when {
            p == listOf("users", "settings") -> Resp.json(JSONObject().put("user", conf.getJSONObject("user"))
                .put("account", JSONObject().put("timezone", "UTC")))
            p.take(2) == listOf("sync", "playback") -> Resp.json(jsonArray(lib.playback.filter {
                p.getOrNull(2) == null || (p[2] == "movies") == (it.type == "movie")
            }.sortedByDescending { it.at }.take(limit).mapNotNull { e -> item(e, "paused_at").put("progress", e.progress) }))
            p == listOf("users", "hidden", "progress_watched") -> Resp.json(jsonArray(lib.hidden.map {
                JSONObject().put("hidden_at", it.at).put("type", "show").put("show", media(it.type, it.tmdb))
            }))
            p.take(2) == listOf("sync", "watched") -> Resp.json(jsonArray(lib.history.filter { (p.getOrNull(2) == "movies") == (it.type == "movie") }
                .groupBy { it.tmdb }.map { (id, es) ->
                    JSONObject().put("plays", es.size).put("last_watched_at", Library.latest(es)).put("last_updated_at", Library.latest(es))
                        .put(key(es[0].type), media(es[0].type, id))
                }))
            p.size == 4 && p[0] == "shows" && p[2] == "progress" -> progress(p[1])
            p.take(2) == listOf("sync", "history") -> Resp.json(jsonArray(lib.history.filter { (p.getOrNull(2) == "movies") == (it.type == "movie") }
                .sortedByDescending { it.at }.take(limit).map { item(it, "watched_at").put("action", "watch") }))
            p.take(2) == listOf("sync", "watchlist") && r.method == "POST" -> changeWatchlist(r.json, add = p.getOrNull(2) != "remove")
            p.take(2) == listOf("sync", "watchlist") -> Resp.json(jsonArray(lib.watchlist.filter { (p.getOrNull(2) == "movies") == (it.type == "movie") }
                .sortedByDescending { it.at }.take(limit).mapIndexed { i, e -> item(e, "listed_at").put("rank", i + 1) }))
            p.size == 2 && p[0] == "recommendations" -> {
                val type = if (p[1] == "movies") "movie" else "tv"
                val seen = (lib.history + lib.watchlist).filter { it.type == type }.map { it.tmdb }.toSet()
                Resp.json(jsonArray(Catalog.of(type).filter { it.getInt("id") !in seen }.sortedByDescending { it.optDouble("popularity") }
                    .take(limit).map { media(type, it.getInt("id")) }))
            }
            p == listOf("scrobble", "stop") -> scrobble(r.json)
            else -> Resp.notFound()
        }
    }

    /** A history, playback or watchlist row: the movie, or the show with its episode. */
    private fun item(e: Library.Entry, timeKey: String): JSONObject {
        val o = JSONObject().put(timeKey, e.at).put("type", if (e.type == "movie") "movie" else if (e.season != null) "episode" else "show")
            .put(key(e.type), media(e.type, e.tmdb))
        e.season?.let { o.put("episode", JSONObject().put("season", it).put("number", e.episode)) }
        return o
    }

    /** shows/{trakt id, slug or imdb id}/progress/watched */
    private fun progress(id: String): Resp {
        val show = Catalog.shows.firstOrNull { id == "${it.getInt("id")}" || id == it.getString("imdb_id") ||
            id == media("tv", it.getInt("id"))!!.getJSONObject("ids").getString("slug") } ?: return Resp.notFound()
        val tmdb = show.getInt("id")
        val done = lib.episodesWatched(tmdb)
        val seasons = Catalog.episodes(show).groupBy { it.first }.map { (s, eps) ->
            JSONObject().put("number", s).put("aired", eps.size).put("completed", eps.count { it in done })
                .put("episodes", jsonArray(eps.map { JSONObject().put("number", it.second).put("completed", it in done) }))
        }
        val next = lib.nextEpisode(show)
        return Resp.json(JSONObject().put("aired", Catalog.episodes(show).size).put("completed", done.size)
            .put("last_watched_at", Library.latest(lib.watched("tv", tmdb)) ?: JSONObject.NULL).put("seasons", jsonArray(seasons))
            .put("next_episode", next?.let { JSONObject().put("season", it.first).put("number", it.second) } ?: JSONObject.NULL))
    }

    private fun changeWatchlist(body: JSONObject, add: Boolean): Resp {
        val changed = JSONObject(); val existing = JSONObject(); val notFound = JSONObject()
        // Only the movies and shows arrays of the body are read. Trakt's watchlist also takes
        // seasons and episodes; here those are ignored and show up in no count and in no not_found
        // list.
        for ((list, type) in listOf("movies" to "movie", "shows" to "tv")) {
            var n = 0; var had = 0; val missing = JSONArray()
            for (o in body.optJSONArray(list).objs()) {
                // Items are matched by their tmdb id alone. Trakt also matches an item by its
                // trakt, slug or imdb id, but here an item that carries only those ids is always
                // reported as not found.
                val id = o.optJSONObject("ids")?.optInt("tmdb")
                val on = lib.watchlist.any { it.type == type && it.tmdb == id }
                when {
                    Catalog.find(type, id) == null -> missing.put(o)
                    add && !on -> { lib.watchlist += Library.Entry(type, id!!, null, null, Library.now(), 0.0); n++ }
                    add -> had++
                    on -> { lib.watchlist.removeAll { it.type == type && it.tmdb == id }; n++ }
                    else -> missing.put(o)
                }
            }
            changed.put(list, n); existing.put(list, had); notFound.put(list, missing)
        }
        return if (add) Resp.json(201, JSONObject().put("added", changed).put("existing", existing).put("not_found", notFound))
        else Resp.json(JSONObject().put("deleted", changed).put("not_found", notFound))
    }

    /** At 80 % or more the item is watched; below, its playback is kept as paused. */
    private fun scrobble(body: JSONObject): Resp {
        val type = if (body.has("movie")) "movie" else "tv"
        val tmdb = (body.optJSONObject("movie") ?: body.optJSONObject("show"))?.optJSONObject("ids")?.optInt("tmdb")
        val ep = body.optJSONObject("episode")
        if (Catalog.find(type, tmdb) == null) return Resp.notFound()
        val season = ep?.optInt("season"); val number = ep?.optInt("number")
        val progress = body.optDouble("progress", 0.0)
        if (progress >= 80) lib.watch(type, tmdb!!, season, number) else {
            lib.playback.removeAll { lib.same(it, type, tmdb!!, season, number) }
            lib.playback += Library.Entry(type, tmdb!!, season, number, Library.now(), progress)
        }
        return Resp.json(201, JSONObject(body.toString()).put("action", if (progress >= 80) "scrobble" else "pause"))
    }
}

internal object SimklStub {
    private val conf get() = Data.accounts.getJSONObject("simkl")
    private val lib by lazy { Library(conf) }

    private fun media(type: String, tmdb: Int): JSONObject? = Catalog.find(type, tmdb)?.let { o ->
        JSONObject().put("title", Catalog.title(o)).put("year", Catalog.year(o))
            .put("ids", JSONObject().put("simkl", tmdb + 500000).put("imdb", o.getString("imdb_id")).put("tmdb", "$tmdb"))
    }
    private fun se(p: Pair<Int, Int>?) = p?.let { "S%02dE%02d".format(it.first, it.second) } ?: JSONObject.NULL

    fun api(r: Req): Resp = synchronized(lib) { route(r) }

    private fun route(r: Req): Resp {
        val p = r.parts()
        val known = (r.q("client_id") ?: r.header("simkl-api-key")) in Data.clientIds("simkl")
        if (!known) return Resp.json(401, JSONObject().put("error", "client_id_failed"))
        if (p == listOf("oauth", "pin")) return Devices.start("simkl").let { (_, u) ->
            Resp.json(JSONObject().put("result", "OK").put("device_code", "DEVICE_CODE").put("user_code", u)
                .put("verification_url", "https://simkl.com/pin/").put("expires_in", Devices.expiresIn).put("interval", Devices.interval))
        }
        if (p.size == 3 && p.take(2) == listOf("oauth", "pin")) {
            val device = Devices.deviceOf("simkl", p[2])
            return when (device?.let { Devices.poll("simkl", it) }) {
                null -> Resp.json(JSONObject().put("result", "KO").put("message", "Wrong user_code"))
                false -> Resp.json(JSONObject().put("result", "KO").put("message", "Authorization pending"))
                true -> Resp.json(JSONObject().put("result", "OK").put("access_token", Devices.issue("simkl", device)))
            }
        }
        if (!Devices.valid("simkl", r.bearer)) return Resp.json(401, JSONObject().put("error", "user_token_failed"))
        return when {
            p == listOf("users", "settings") -> Resp.json(JSONObject().put("user", JSONObject().put("name", conf.getJSONObject("user")
                .getString("name"))).put("account", JSONObject().put("id", conf.getJSONObject("user").getInt("id")).put("timezone", "UTC")))
            p.size == 4 && p.take(2) == listOf("sync", "all-items") -> Resp.json(JSONObject().put(p[2], jsonArray(
                if (p[2] == "movies") movies(p[3]) else shows(p[3]))))
            p == listOf("sync", "playback") -> Resp.json(jsonArray(lib.playback.map { e ->
                JSONObject().put("progress", e.progress).put("paused_at", e.at).put("type", if (e.type == "movie") "movie" else "episode")
                    .put(if (e.type == "movie") "movie" else "show", media(e.type, e.tmdb))
                    .apply { e.season?.let { put("episode", JSONObject().put("season", it).put("number", e.episode)) } }
            }))
            p == listOf("sync", "history") && r.method == "POST" -> history(r.json)
            else -> Resp.notFound()
        }
    }

    /** completed: watched movies; plantowatch: watchlisted and not watched. */
    private fun movies(status: String): List<JSONObject> {
        val watched = lib.history.filter { it.type == "movie" }.groupBy { it.tmdb }
        val ids = if (status == "completed") watched.keys else if (status == "plantowatch")
            lib.watchlist.filter { it.type == "movie" && it.tmdb !in watched }.map { it.tmdb } else emptyList()
        return ids.map { id ->
            JSONObject().put("status", status).put("movie", media("movie", id))
                .put("added_to_watchlist_at", lib.watchlist.firstOrNull { it.type == "movie" && it.tmdb == id }?.at ?: JSONObject.NULL)
                .put("last_watched_at", watched[id]?.let { Library.latest(it) } ?: JSONObject.NULL)
        }
    }

    /** A show is plantowatch with nothing watched, completed with every episode watched, else watching. */
    private fun shows(status: String): List<JSONObject> =
        (lib.watchlist + lib.history).filter { it.type == "tv" }.map { it.tmdb }.distinct().mapNotNull { id ->
            val show = Catalog.find("tv", id) ?: return@mapNotNull null
            val done = lib.episodesWatched(id)
            val all = Catalog.episodes(show)
            val s = when { done.isEmpty() -> "plantowatch"; done.containsAll(all) -> "completed"; else -> "watching" }
            if (s != status) return@mapNotNull null
            val last = lib.watched("tv", id).maxByOrNull { it.at }
            JSONObject().put("status", s).put("show", media("tv", id))
                .put("added_to_watchlist_at", lib.watchlist.firstOrNull { it.type == "tv" && it.tmdb == id }?.at ?: JSONObject.NULL)
                .put("last_watched_at", last?.at ?: JSONObject.NULL).put("last_watched", se(last?.let { it.season!! to it.episode!! }))
                .put("next_to_watch", se(lib.nextEpisode(show)))
                .put("watched_episodes_count", done.size).put("total_episodes_count", all.size)
        }

    private fun history(body: JSONObject): Resp {
        var movies = 0; var episodes = 0
        body.optJSONArray("movies").objs().forEach { o ->
            val id = o.optJSONObject("ids")?.optInt("tmdb")
            if (Catalog.find("movie", id) != null) { lib.watch("movie", id!!, null, null); movies++ }
        }
        body.optJSONArray("shows").objs().forEach { o ->
            val id = o.optJSONObject("ids")?.optInt("tmdb")
            if (Catalog.find("tv", id) != null) o.optJSONArray("seasons").objs().forEach { s ->
                s.optJSONArray("episodes").objs().forEach { lib.watch("tv", id!!, s.optInt("number"), it.optInt("number")); episodes++ }
            }
        }
        return Resp.json(201, JSONObject().put("added", JSONObject().put("movies", movies).put("episodes", episodes)))
    }
}

internal object MdbListStub {
    private val conf get() = Data.accounts.getJSONObject("mdblist")

    fun api(r: Req): Resp {
        if (r.q("apikey") !in Data.keys("mdblist")) return Resp.json(403, JSONObject().put("error", "Invalid API key!"))
        val p = r.parts()
        val lists = conf.getJSONArray("lists").objs()
        return when {
            p == listOf("user") -> Resp.json(JSONObject(conf.getJSONObject("user").toString()).put("user_id", 1).put("api_requests", 1000))
            p == listOf("lists", "user") -> Resp.json(jsonArray(lists.map {
                JSONObject().put("id", it.getInt("id")).put("name", it.getString("name")).put("items", it.getJSONArray("items").length())
                    .put("slug", it.getString("name").lowercase().replace(' ', '-'))
            }))
            p.size == 3 && p[0] == "lists" && p[2] == "items" -> {
                val list = lists.firstOrNull { "${it.getInt("id")}" == p[1] } ?: return Resp.notFound()
                val items = list.getJSONArray("items").objs().take(r.q("limit")?.toIntOrNull() ?: 1000).mapIndexedNotNull { i, it ->
                    val type = if (it.has("movie")) "movie" else "tv"
                    val o = Catalog.find(type, it.optInt("movie", it.optInt("show"))) ?: return@mapIndexedNotNull null
                    JSONObject().put("id", o.getInt("id")).put("rank", i + 1).put("title", Catalog.title(o)).put("imdb_id", o.getString("imdb_id"))
                        .put("mediatype", if (type == "movie") "movie" else "show").put("release_year", Catalog.year(o))
                }
                Resp.json(JSONObject().put("movies", jsonArray(items.filter { it.getString("mediatype") == "movie" }))
                    .put("shows", jsonArray(items.filter { it.getString("mediatype") == "show" })))
            }
            else -> Resp.notFound()
        }
    }
}
