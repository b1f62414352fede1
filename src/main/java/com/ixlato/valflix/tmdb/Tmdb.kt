/*
 * Wraps The Movie Database v3 API for the app's browse, search and detail screens. Every lookup
 * goes through call, which reads the key from Prefs, builds the URL and returns a cached
 * JSONObject while it is younger than that lookup's TTL. Otherwise call fetches through an
 * eight-permit semaphore and caches only successful bodies. parseItem turns result objects into
 * MediaItem, and details merges several appended sub-responses into one Details. shelves and
 * basics fan out concurrent coroutines and wait for all of them.
 */
package com.ixlato.valflix.tmdb

import com.ixlato.valflix.core.Http
import com.ixlato.valflix.core.Prefs
import com.ixlato.valflix.core.intOrNull
import com.ixlato.valflix.core.objects
import com.ixlato.valflix.core.str
import com.ixlato.valflix.core.urlEncode
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

class Tmdb(private val prefs: Prefs) {
    companion object {
        const val IMG = "https://image.tmdb.org/t/p/"
        /**
         * Null path gives null; otherwise the parts are joined, so img("/a.jpg") gives the base
         * URL followed by "w780/a.jpg".
         */
        fun img(path: String?, size: String = "w780") = path?.let { "$IMG$size$it" }
    }

    // Cached responses keyed by URL: fetch time to body
    private val cache = ConcurrentHashMap<String, Pair<Long, JSONObject>>()
    /**
     * Caps concurrent Http.get calls from this instance at eight; cache hits never take a permit.
     */
    private val gate = Semaphore(8)

    // Discover rows (TMDB list endpoints vary by type)
    val homeShelves = listOf(
        "Trending This Week" to "trending/all/week",
        "Popular Movies" to "movie/popular",
        "Popular Shows" to "tv/popular",
        "In Theaters" to "movie/now_playing",
        "Airing This Week" to "tv/on_the_air",
        "Top Rated Movies" to "movie/top_rated",
        "Top Rated Shows" to "tv/top_rated",
    )

    val movieShelves = listOf(
        "Trending Movies" to "trending/movie/week",
        "Popular" to "movie/popular",
        "In Theaters" to "movie/now_playing",
        "Coming Soon" to "movie/upcoming",
        "Top Rated" to "movie/top_rated",
        "Action" to "discover/movie?with_genres=28&sort_by=popularity.desc",
        "Comedy" to "discover/movie?with_genres=35&sort_by=popularity.desc",
        "Science Fiction" to "discover/movie?with_genres=878&sort_by=popularity.desc",
        "Horror" to "discover/movie?with_genres=27&sort_by=popularity.desc",
        "Animation" to "discover/movie?with_genres=16&sort_by=popularity.desc",
        "Documentary" to "discover/movie?with_genres=99&sort_by=popularity.desc",
    )

    val tvShelves = listOf(
        "Trending Shows" to "trending/tv/week",
        "Popular" to "tv/popular",
        "Airing Today" to "tv/airing_today",
        "On The Air" to "tv/on_the_air",
        "Top Rated" to "tv/top_rated",
        "Drama" to "discover/tv?with_genres=18&sort_by=popularity.desc",
        "Comedy" to "discover/tv?with_genres=35&sort_by=popularity.desc",
        "Sci-Fi & Fantasy" to "discover/tv?with_genres=10765&sort_by=popularity.desc",
        "Crime" to "discover/tv?with_genres=80&sort_by=popularity.desc",
        "Animation" to "discover/tv?with_genres=16&sort_by=popularity.desc",
        "Reality" to "discover/tv?with_genres=10764&sort_by=popularity.desc",
    )

    /**
     * call returns null for the same blank key, so every lookup then yields empty or null.
     */
    val hasKey: Boolean get() = prefs.tmdbKey.isNotBlank()

    /**
     * Builds the full request URL, which is also the cache key, so different params or keys get
     * separate entries.
     */
    private suspend fun call(path: String, params: String = "", ttlMs: Long = 15 * 60_000L): JSONObject? {
        val key = prefs.tmdbKey.ifBlank { return null }
        val isBearer = key.length > 60 // long keys are sent as bearer tokens instead of api_key
        // Discover paths already carry a query, e.g. "movie/popular" becomes
        // ".../3/movie/popular?language=en-US&page=1&api_key=KEY".
        val sep = if (path.contains("?")) "&" else "?"
        val url = buildString {
            append("https://api.themoviedb.org/3/").append(path).append(sep)
            append("language=en-US")
            if (params.isNotBlank()) append("&").append(params)
            if (!isBearer) append("&api_key=").append(key)
        }
        // A stale entry is not removed here; it is replaced only when a later fetch succeeds.
        cache[url]?.let { (time, json) -> if (System.currentTimeMillis() - time < ttlMs) return json }

        val headers = if (isBearer) mapOf("Authorization" to "Bearer $key") else emptyMap()
        val res = gate.withPermit { Http.get(url, headers) }
        // Failures are not cached, so the next call retries the network.
        val obj = if (res.ok) res.obj() else null
        obj?.let { cache[url] = System.currentTimeMillis() to it }
        return obj
    }

    // Uses the forced type when given, otherwise the item's media_type
    private fun parseItem(o: JSONObject, forced: MediaType? = null): MediaItem? {
        // An item is dropped when it has no type, id or title.
        val type = forced ?: MediaType.of(o.str("media_type")) ?: return null
        val id = o.intOrNull("id") ?: return null
        val title = o.str("title") ?: o.str("name") ?: return null
        // take(4) keeps the year, e.g. "2019-05-03" becomes "2019"; the year is empty when no date
        // exists.
        val date = o.str("release_date") ?: o.str("first_air_date") ?: ""
        return MediaItem(
            type, id, title, o.optString("overview", ""), o.str("poster_path"), o.str("backdrop_path"),
            date.take(4), o.optDouble("vote_average", 0.0)
        )
    }

    // Discover / trending results
    suspend fun list(path: String, page: Int = 1): List<MediaItem> {
        // "trending/movie/week" starts with neither prefix, so trending lists rely on each
        // result's media_type.
        val forcedType = when {
            path.startsWith("movie/") || path.startsWith("discover/movie") -> MediaType.MOVIE
            path.startsWith("tv/") || path.startsWith("discover/tv") -> MediaType.TV
            else -> null
        }
        val res = call(path, "page=$page") ?: return emptyList()
        return res.optJSONArray("results")?.objects()?.mapNotNull { parseItem(it, forcedType) } ?: emptyList()
    }

    /**
     * awaitAll keeps the order of defs, and shelves whose fetch failed or returned nothing are
     * left out.
     */
    suspend fun shelves(defs: List<Pair<String, String>>): List<Shelf> = coroutineScope {
        defs.map { (title, path) ->
            async { Shelf(title, list(path), path) }
        }.awaitAll().filter { it.items.isNotEmpty() }
    }

    suspend fun search(query: String): List<MediaItem> {
        if (query.isBlank()) return emptyList()
        // The query is URL-encoded and cached for only five minutes.
        val res = call("search/multi", "query=${query.urlEncode()}&include_adult=false", ttlMs = 5 * 60_000L)
            ?: return emptyList()
        // No type is forced, so results whose media_type MediaType.of does not map are skipped.
        return res.optJSONArray("results")?.objects()?.mapNotNull { parseItem(it) } ?: emptyList()
    }

    // Lightweight item lookup by type and id
    suspend fun basic(type: MediaType, id: Int): MediaItem? {
        // This is the same path as details, but without params, so it has its own cache entry with
        // a six-hour TTL.
        val json = call("${type.path}/$id", ttlMs = 6 * 60 * 60_000L) ?: return null
        return parseItem(json, type)
    }

    suspend fun basics(refs: List<Pair<MediaType, Int>>): List<MediaItem> = coroutineScope {
        // Duplicate pairs are removed before fan-out, and failed lookups are filtered out of the
        // result.
        refs.distinct().map { (type, id) ->
            async { basic(type, id) }
        }.awaitAll().filterNotNull()
    }

    // Looks up a movie or show by its IMDB id
    suspend fun findByImdb(imdbId: String): MediaItem? {
        val json = call("find/$imdbId", "external_source=imdb_id", ttlMs = 24 * 60 * 60_000L) ?: return null
        // A movie match wins over a TV match for the same id.
        json.optJSONArray("movie_results")?.objects()?.firstOrNull()?.let { return parseItem(it, MediaType.MOVIE) }
        json.optJSONArray("tv_results")?.objects()?.firstOrNull()?.let { return parseItem(it, MediaType.TV) }
        return null
    }

    // Full details
    suspend fun details(type: MediaType, id: Int): Details? {
        // The key is appended to append_to_response so that the certification block below is
        // present.
        val certKey = if (type == MediaType.MOVIE) "release_dates" else "content_ratings"
        val json = call(
            "${type.path}/$id",
            "append_to_response=external_ids,images,credits,recommendations,videos,alternative_titles,$certKey&include_image_language=en,null",
            ttlMs = 60 * 60_000L
        ) ?: return null
        val item = parseItem(json, type) ?: return null

        // The logo is chosen as an English PNG first, then any English logo, then any logo at all.
        val logoPath = json.optJSONObject("images")
            ?.optJSONArray("logos")
            ?.objects()
            .orEmpty()
            .let { logos ->
                logos.firstOrNull { (it.str("iso_639_1") == "en") && it.str("file_path")?.endsWith(".png") == true }
                    ?: logos.firstOrNull { it.str("iso_639_1") == "en" }
                    ?: logos.firstOrNull()
            }?.str("file_path")

        // TV uses the first episode_run_time entry, and an empty or missing array gives 0.
        val runtime = if (type == MediaType.MOVIE) json.optInt("runtime", 0)
        else json.optJSONArray("episode_run_time")?.optInt(0, 0) ?: 0

        // Age certification: movies → US release_dates, TV → US content_ratings.rating
        val certification = if (type == MediaType.MOVIE) {
            // Takes the first certification under the first US entry, or "" when there is none.
            json.optJSONObject("release_dates")?.optJSONArray("results")?.objects()
                ?.firstOrNull { it.str("iso_3166_1") == "US" }
                ?.optJSONArray("release_dates")?.objects()
                ?.mapNotNull { it.str("certification") }?.firstOrNull()
                ?: ""
        } else {
            json.optJSONObject("content_ratings")?.optJSONArray("results")?.objects()
                ?.firstOrNull { it.str("iso_3166_1") == "US" }
                ?.str("rating") ?: ""
        }

        val videos = json.optJSONObject("videos")?.optJSONArray("results")?.objects() ?: emptyList()
        // The trailer is chosen as an official YouTube trailer first, then any YouTube trailer,
        // then any YouTube video.
        val trailer = videos.firstOrNull { it.str("site") == "YouTube" && it.str("type") == "Trailer" && it.optBoolean("official") }
            ?: videos.firstOrNull { it.str("site") == "YouTube" && it.str("type") == "Trailer" }
            ?: videos.firstOrNull { it.str("site") == "YouTube" }
        val trailerKey = trailer?.str("key")

        // Trailer/teaser keys in quality order
        val trailerKeys = (listOfNotNull(trailerKey) +
            videos
                .filter { it.str("site") == "YouTube" && it.str("key") != null }
                .sortedBy {
                    // Ranks are 0 for an official trailer, 1 for any other trailer, 2 for a teaser
                    // and 3 for the rest. The sort is stable, so API order holds within a rank,
                    // and distinct drops the repeat of trailerKey.
                    when (it.str("type")) {
                        "Trailer" -> if (it.optBoolean("official")) 0 else 1
                        "Teaser" -> 2
                        else -> 3
                    }
                }
                .mapNotNull { it.str("key") }
            )
            .distinct()
            .take(6)

        // Seasons lacking a number or with zero episodes are dropped. Season 0 gets rank 9999, so
        // it sorts after every numbered season.
        val seasons = json.optJSONArray("seasons")?.objects()?.mapNotNull {
            val number = it.intOrNull("season_number") ?: return@mapNotNull null
            SeasonInfo(number, it.str("name") ?: "Season $number", it.optInt("episode_count", 0), it.str("poster_path"))
        }?.filter { it.episodeCount > 0 }?.sortedBy { if (it.number == 0) 9999 else it.number } ?: emptyList()

        // Only the first 20 cast entries in response order are kept.
        val cast = json.optJSONObject("credits")?.optJSONArray("cast")?.objects()
            ?.take(20)?.map { CastMember(it.optString("name"), it.optString("character"), it.str("profile_path")) }
            ?: emptyList()

        // Recommendations are forced to the requested type, since they carry the same kind of
        // item.
        val similar = json.optJSONObject("recommendations")?.optJSONArray("results")?.objects()
            ?.mapNotNull { parseItem(it, type) } ?: emptyList()

        // Movies carry imdb_id at top level; other types fall back to external_ids.
        val imdbId = json.str("imdb_id") ?: json.optJSONObject("external_ids")?.str("imdb_id")

        val genres = json.optJSONArray("genres")?.objects()?.map { it.optString("name") }.orEmpty()
        val tagline = json.optString("tagline", "")
        val status = json.optString("status", "")

        val originalTitle = json.str("original_title") ?: json.str("original_name") ?: ""
        val originalLanguage = json.optString("original_language", "")

        // Latin-script aliases: the original title plus alternative titles (movies list them
        // under "titles", TV under "results"), US/GB/JP first, de-duplicated, at most four.
        val altObj = json.optJSONObject("alternative_titles")
        // altTitles keeps only the title strings; the aliases filter below drops blank, non-Latin
        // or repeated ones.
        val altArr = altObj?.optJSONArray("titles") ?: altObj?.optJSONArray("results")
        // sortedBy on a Boolean puts false first, so US, GB and JP titles lead, and the stable
        // sort keeps API order within each group.
        val altTitles = altArr?.objects().orEmpty()
            .sortedBy { it.optString("iso_3166_1") !in setOf("US", "GB", "JP") }
            .map { it.optString("title") }
        // The alias filter drops any name that is blank, contains characters outside the allowed
        // range, or equals the display title ignoring case. Duplicates are compared in lowercase.
        val aliases = (listOfNotNull(json.str("original_title") ?: json.str("original_name")) + altTitles)
            .map { it.trim() }
            .filter { it.isNotBlank() && it.all { ch -> ch.code < 0x250 || ch == '\u2019' } && !it.equals(item.title, true) }
            .distinctBy { it.lowercase() }
            .take(4)

        return Details(
            item, imdbId, runtime, genres, logoPath, tagline, certification, trailerKey,
            seasons, cast, similar, status, trailerKeys, originalTitle, originalLanguage, aliases
        )
    }

    // Episodes for a season
    suspend fun season(tvId: Int, seasonNumber: Int): List<Episode> {
        // The caller's seasonNumber is stamped on every episode.
        val json = call("tv/$tvId/season/$seasonNumber", ttlMs = 60 * 60_000L) ?: return emptyList()
        return json.optJSONArray("episodes")?.objects()?.mapNotNull {
            // Episodes without a number are skipped rather than failing the whole season.
            val number = it.intOrNull("episode_number") ?: return@mapNotNull null
            Episode(
                seasonNumber,
                number,
                it.optString("name"),
                it.optString("overview"),
                it.str("still_path"),
                it.optString("air_date", ""),
                it.optInt("runtime", 0),
            )
        } ?: emptyList()
    }
}
