// Stand-in for TMDB (api.themoviedb.org/3 and image.tmdb.org) and for YouTube's watch pages,
// answering from the catalog in stubs/data/catalog.json.
package stubs.servers

import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The catalog: movies and shows in TMDB's own field names, plus compact cast, videos and seasons. */
internal object Catalog {
    private val root: JSONObject by lazy { Data.obj("catalog.json") }
    val movies: List<JSONObject> by lazy { root.getJSONArray("movies").objs() }
    val shows: List<JSONObject> by lazy { root.getJSONArray("shows").objs() }

    /** type is TMDB's path word: "movie" or "tv". */
    fun of(type: String) = if (type == "movie") movies else shows
    fun find(type: String, id: Int?) = of(type).firstOrNull { it.getInt("id") == id }
    fun typeOf(o: JSONObject) = if (o.has("name")) "tv" else "movie"
    fun byImdb(imdb: String?) = (movies + shows).firstOrNull { it.getString("imdb_id") == imdb }
    /** The title whose videos hold this YouTube key. */
    fun byVideo(key: String?) = (movies + shows).firstOrNull { o ->
        o.getJSONArray("videos").let { a -> (0 until a.length()).any { a.getJSONArray(it).getString(0) == key } }
    }
    fun title(o: JSONObject): String = o.optString("title").ifEmpty { o.optString("name") }
    fun date(o: JSONObject): String = o.optString("release_date").ifEmpty { o.optString("first_air_date") }
    fun year(o: JSONObject): Int = date(o).take(4).toIntOrNull() ?: 0
    fun genreName(id: Int): String = root.getJSONObject("genres").optString("$id")
    fun isAnime(o: JSONObject) = 16 in o.getJSONArray("genre_ids").let { a -> (0 until a.length()).map { a.getInt(it) } } &&
        o.optString("original_language") in setOf("ja", "zh", "ko")

    fun seasons(show: JSONObject): List<JSONObject> = show.optJSONArray("seasons").objs()
    /** Every (season, episode) of a show, in order. */
    fun episodes(show: JSONObject): List<Pair<Int, Int>> =
        seasons(show).flatMapIndexed { i, s -> (1..s.getJSONArray("episodes").length()).map { i + 1 to it } }
    fun runtime(o: JSONObject): Int = o.optJSONArray("episode_run_time")?.optInt(0) ?: o.optInt("runtime")

    /** A list item as TMDB's lists, search and recommendations give it. */
    fun item(o: JSONObject, withType: Boolean): JSONObject {
        val out = JSONObject()
        listOf("id", "title", "name", "original_language", "overview", "poster_path", "backdrop_path", "release_date",
            "first_air_date", "vote_average", "popularity", "genre_ids").forEach { if (o.has(it)) out.put(it, o.get(it)) }
        if (typeOf(o) == "movie") out.put("original_title", o.optString("original_title", title(o)))
        else out.put("original_name", o.optString("original_name", title(o)))
        out.put("adult", false)
        if (withType) out.put("media_type", typeOf(o))
        return out
    }
}

internal object TmdbStub {
    private const val PAGE = 20

    fun api(r: Req): Resp {
        val key = r.bearer ?: r.q("api_key")
        if (key == null || key !in Data.keys("tmdb")) return Resp.json(401, JSONObject().put("status_code", 7)
            .put("status_message", "Invalid API key: You must be granted a valid key.").put("success", false))
        val p = r.parts("/3")
        val id = p.getOrNull(1)?.toIntOrNull()
        return when {
            p.size == 3 && p[0] == "trending" -> page(r, (if (p[1] == "all") Catalog.movies + Catalog.shows else Catalog.of(p[1]))
                .sortedByDescending { it.optDouble("popularity") }, true)
            p.size == 2 && p[0] == "search" && p[1] == "multi" -> page(r, search(r.q("query").orEmpty()), true)
            p.size == 2 && p[0] == "discover" -> page(r, discover(p[1], r), false)
            p.size == 2 && p[0] in setOf("movie", "tv") && id == null -> page(r, list(p[0], p[1]) ?: return notFound(), false)
            p.size == 2 && p[0] in setOf("movie", "tv") -> Resp.json(details(p[0], Catalog.find(p[0], id) ?: return notFound(),
                r.q("append_to_response").orEmpty().split(',')))
            p.size == 4 && p[0] == "tv" && p[2] == "season" ->
                season(Catalog.find("tv", id) ?: return notFound(), p[3].toIntOrNull() ?: 0)?.let { Resp.json(it) } ?: notFound()
            p.size == 2 && p[0] == "find" -> find(p[1], r.q("external_source"))
            else -> notFound()
        }
    }

    private fun notFound() = Resp.json(404, JSONObject().put("success", false).put("status_code", 34)
        .put("status_message", "The resource you requested could not be found."))

    private fun page(r: Req, all: List<JSONObject>, withType: Boolean): Resp {
        val n = r.q("page")?.toIntOrNull() ?: 1
        return Resp.json(JSONObject().put("page", n)
            .put("results", jsonArray(all.drop((n - 1) * PAGE).take(PAGE).map { Catalog.item(it, withType) }))
            .put("total_results", all.size).put("total_pages", (all.size + PAGE - 1) / PAGE))
    }

    /** popular and top_rated sort the catalog; the other lists are the titles the data tags with them. */
    private fun list(type: String, name: String): List<JSONObject>? = Catalog.of(type).let { all ->
        when (name) {
            "popular" -> all.sortedByDescending { it.optDouble("popularity") }
            "top_rated" -> all.filter { it.optDouble("vote_average") > 0 }.sortedByDescending { it.optDouble("vote_average") }
            "now_playing", "upcoming", "on_the_air", "airing_today" -> all.filter { name in it.getJSONArray("lists").strings() }
            else -> null
        }
    }

    /** with_genres: commas mean all of, pipes any of. */
    private fun discover(type: String, r: Req): List<JSONObject> {
        val want = r.q("with_genres").orEmpty()
        val hits = Catalog.of(type).filter { o ->
            val g = o.getJSONArray("genre_ids").let { a -> (0 until a.length()).map { a.getInt(it).toString() } }
            want.isBlank() || if ('|' in want) want.split('|').any { it in g } else want.split(',').all { it in g }
        }
        return when (r.q("sort_by")) {
            "vote_average.desc" -> hits.sortedByDescending { it.optDouble("vote_average") }
            "primary_release_date.desc", "first_air_date.desc" -> hits.sortedByDescending { Catalog.date(it) }
            else -> hits.sortedByDescending { it.optDouble("popularity") }
        }
    }

    /** Titles where every word of the query starts a word of the title, original title or an alternative title. */
    private fun search(query: String): List<JSONObject> {
        val words = words(query).ifEmpty { return emptyList() }
        return (Catalog.movies + Catalog.shows).filter { o ->
            val names = listOf(Catalog.title(o), o.optString("original_name")) +
                o.getJSONArray("alternative_titles").objsOrPairs().map { it.second }
            names.any { n -> words(n).let { t -> words.all { w -> t.any { it.startsWith(w) } } } }
        }.sortedByDescending { it.optDouble("popularity") }
    }

    private fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    private fun find(imdb: String, source: String?): Resp {
        // TMDB's find also accepts other external sources such as tvdb_id. Here only "imdb_id" can
        // match, and any other source gives empty lists. person_results and the episode and season
        // lists are always empty here, whatever the id.
        val o = Catalog.byImdb(imdb).takeIf { source == "imdb_id" }
        val movies = listOfNotNull(o?.takeIf { Catalog.typeOf(it) == "movie" }).map { Catalog.item(it, true) }
        val shows = listOfNotNull(o?.takeIf { Catalog.typeOf(it) == "tv" }).map { Catalog.item(it, true) }
        return Resp.json(JSONObject().put("movie_results", jsonArray(movies)).put("tv_results", jsonArray(shows))
            .put("person_results", JSONArray()).put("tv_episode_results", JSONArray()).put("tv_season_results", JSONArray()))
    }

    private fun details(type: String, o: JSONObject, append: List<String>): JSONObject {
        val d = Catalog.item(o, false).put("tagline", o.optString("tagline")).put("status", o.optString("status"))
            .put("genres", jsonArray(o.getJSONArray("genre_ids").let { a -> (0 until a.length()).map { a.getInt(it) } }
                .map { JSONObject().put("id", it).put("name", Catalog.genreName(it)) }))
        if (type == "movie") d.put("runtime", o.optInt("runtime")).put("imdb_id", o.getString("imdb_id"))
        else {
            val seasons = Catalog.seasons(o)
            d.put("episode_run_time", o.getJSONArray("episode_run_time")).put("number_of_seasons", seasons.size)
                .put("number_of_episodes", Catalog.episodes(o).size)
                .put("seasons", jsonArray(seasons.mapIndexed { i, s ->
                    JSONObject().put("season_number", i + 1).put("name", s.getString("name")).put("air_date", s.optString("air_date"))
                        .put("episode_count", s.getJSONArray("episodes").length()).put("poster_path", o.opt("poster_path"))
                }))
        }
        // Some appended parts come back thinner than TMDB's. The crew is always empty, and images
        // never has posters or backdrops. release_dates holds one US entry of type 3, dated from
        // the title's date. content_ratings holds only a US rating.
        for (part in append) when (part) {
            "external_ids" -> d.put("external_ids", JSONObject().put("imdb_id", o.getString("imdb_id")))
            "images" -> d.put("images", JSONObject()
                .put("logos", jsonArray(listOfNotNull(o.optString("logo_path").takeIf { it.startsWith("/") }).map {
                    JSONObject().put("iso_639_1", "en").put("file_path", it).put("aspect_ratio", 4.0)
                })).put("posters", JSONArray()).put("backdrops", JSONArray()))
            "credits" -> d.put("credits", JSONObject().put("crew", JSONArray()).put("cast", jsonArray(
                o.getJSONArray("cast").let { a -> (0 until a.length()).map { a.getJSONArray(it) } }.mapIndexed { i, c ->
                    JSONObject().put("name", c.getString(0)).put("character", c.getString(1)).put("profile_path", c.opt(2)).put("order", i)
                })))
            "recommendations" -> d.put("recommendations", JSONObject().put("page", 1).put("results", jsonArray(
                o.getJSONArray("recommendations").let { a -> (0 until a.length()).mapNotNull { Catalog.find(type, a.getInt(it)) } }
                    .map { Catalog.item(it, true) })))
            "videos" -> d.put("videos", JSONObject().put("results", jsonArray(
                o.getJSONArray("videos").let { a -> (0 until a.length()).map { a.getJSONArray(it) } }.map { v ->
                    JSONObject().put("iso_639_1", "en").put("iso_3166_1", "US").put("site", "YouTube").put("key", v.getString(0))
                        .put("type", v.getString(1)).put("official", v.getBoolean(2)).put("name", "${Catalog.title(o)} ${v.getString(1)}")
                })))
            "alternative_titles" -> d.put("alternative_titles", JSONObject().put(if (type == "movie") "titles" else "results",
                jsonArray(o.getJSONArray("alternative_titles").objsOrPairs().map {
                    JSONObject().put("iso_3166_1", it.first).put("title", it.second).put("type", "")
                })))
            "release_dates" -> d.put("release_dates", JSONObject().put("results", JSONArray().put(JSONObject()
                .put("iso_3166_1", "US").put("release_dates", JSONArray().put(JSONObject().put("type", 3)
                    .put("certification", o.optString("certification")).put("release_date", Catalog.date(o) + "T00:00:00.000Z"))))))
            "content_ratings" -> d.put("content_ratings", JSONObject().put("results", JSONArray()
                .put(JSONObject().put("iso_3166_1", "US").put("rating", o.optString("certification")))))
        }
        return d
    }

    private fun season(show: JSONObject, n: Int): JSONObject? {
        val s = Catalog.seasons(show).getOrNull(n - 1) ?: return null
        val id = show.getInt("id")
        val eps = s.getJSONArray("episodes").let { a -> (0 until a.length()).map { a.getJSONArray(it) } }
        return JSONObject().put("id", id * 100 + n).put("season_number", n).put("name", s.getString("name"))
            .put("air_date", s.optString("air_date")).put("poster_path", show.opt("poster_path")).put("overview", "")
            .put("episodes", jsonArray(eps.mapIndexed { i, e ->
                JSONObject().put("id", id * 10000 + n * 100 + i + 1).put("show_id", id).put("season_number", n)
                    .put("episode_number", i + 1).put("name", e.getString(0)).put("overview", e.getString(1))
                    .put("air_date", e.getString(2)).put("runtime", Catalog.runtime(show)).put("vote_average", 0.0)
                    .put("still_path", "/still-$id-$n-${i + 1}.jpg")
            }))
    }

    /** A PNG of one colour made from the path; backdrops and stills are wide, logos wider (500 wide, as TMDB's w500), the rest posters. */
    fun image(r: Req): Resp {
        val name = r.path.substringAfterLast('/')
        val (w, h) = when {
            "backdrop" in name || "still" in name -> 32 to 18
            "logo" in name -> 500 to 125
            else -> 20 to 30
        }
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.getHSBColor((r.path.hashCode() and 0xffff) / 65535f, 0.55f, 0.75f)
        g.fillRect(0, 0, w, h)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return Resp(200, out.toByteArray(), "image/png")
    }

    /**
     * A watch page for the catalog's trailer keys, 404 for any other. Its player data offers a combined 360p MP4,
     * video-only MP4s at 720p and 1080p and an MP4 audio stream, all on the media host under the key.
     */
    fun youtube(r: Req): Resp {
        val key = r.q("v").orEmpty()
        val title = Catalog.byVideo(key)?.let { Catalog.title(it) }
        if (r.path != "/watch" || title == null) return Resp.text(404, "<html><body>This video isn't available.</body></html>", "text/html")
        fun format(mime: String, file: String, field: String, value: Int) = JSONObject().put("mimeType", "$mime; codecs=\"x\"")
            .put("url", Media.trailer(key, file)).put(field, value)
        val streaming = JSONObject()
            .put("formats", jsonArray(listOf(format("video/mp4", "360.mp4", "height", 360))))
            .put("adaptiveFormats", jsonArray(listOf(format("video/mp4", "720.mp4", "height", 720),
                format("video/mp4", "1080.mp4", "height", 1080), format("audio/mp4", "audio.m4a", "averageBitrate", 129_000))))
        val player = JSONObject().put("streamingData", streaming)
        return Resp.text(200, "<html><head><title>$title trailer - YouTube</title></head>" +
            "<body><script>var ytInitialPlayerResponse = $player;</script></body></html>", "text/html")
    }
}

/** The data's [country, title] pairs. */
private fun JSONArray.objsOrPairs(): List<Pair<String, String>> = (0 until length()).map { getJSONArray(it).let { p -> p.getString(0) to p.getString(1) } }
