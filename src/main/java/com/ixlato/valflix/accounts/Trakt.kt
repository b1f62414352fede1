/*
 * Talks to the Trakt HTTP API for one linked account whose tokens live in Prefs under "trakt.*"
 * keys. Linking runs the device flow: startDeviceLink requests a code and returns a poll closure,
 * and on success that closure stores the tokens through save. Data calls first run ensureFresh,
 * which refreshes the token when it is within ten minutes of expiry. They then build requests with
 * headers so the bearer token is attached. JSON responses become RowEntry lists, id sets or
 * progress maps keyed by TMDB id, and next-up shows are cached in nextCache between calls.
 */
package com.ixlato.valflix.accounts

import com.ixlato.valflix.core.Http
import com.ixlato.valflix.core.Prefs
import com.ixlato.valflix.core.objects
import com.ixlato.valflix.core.str
import com.ixlato.valflix.tmdb.MediaType
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Trakt account, linked over the OAuth device flow with the Client ID (and optional
 * secret) from settings. Supplies home rows, resume progress, watchlist and scrobbling.
 */
class Trakt(private val prefs: Prefs) : MetaAccount, DeviceLinkable {
    override val id = "trakt"
    override val name = "Trakt"
    /**
     * Only a non-blank token counts; expiry is not checked here, so an expired token still reports
     * linked until ensureFresh replaces it.
     */
    override val linked: Boolean get() = prefs.str("trakt.token").isNotBlank()

    /**
     * Removes every key save writes, plus "trakt.user"; afterwards linked is false and headers
     * stops sending Authorization.
     */
    override fun unlink() =
        prefs.remove("trakt.token", "trakt.refresh", "trakt.expires", "trakt.user", "trakt.client")

    private val api = "https://api.trakt.tv/"
    private val auth = "https://auth.trakt.tv/"

    /**
     * The Client ID is read from prefs on every call, so a changed setting applies to the next
     * request. The bearer token is added only when asked for and linked, which is why the token
     * endpoints pass withAuth = false.
     */
    private fun headers(withAuth: Boolean = true): Map<String, String> = buildMap {
        put("Content-Type", "application/json")
        put("trakt-api-version", "2")
        put("trakt-api-key", prefs.traktClientId)
        if (withAuth && linked) put("Authorization", "Bearer ${prefs.str("trakt.token")}")
    }

    override suspend fun startDeviceLink(): DeviceCode? {
        // Without a Client ID no code can be requested, so linking returns null instead of
        // starting.
        if (prefs.traktClientId.isBlank()) return null
        val body = JSONObject().put("client_id", prefs.traktClientId).toString()
        val r = Http.postJson("${auth}oauth/device/code", body, headers(withAuth = false))
        val o = r.obj() ?: return null
        // The device_code is required because poll sends it back; a response without one ends
        // linking with null.
        val deviceCode = str(o, "device_code") ?: return null
        // Both lambdas capture this variable. poll writes it only on a real failure and
        // failureReason reads it, so failureReason gives null until a poll has failed.
        var reason: String? = null
        return DeviceCode(
            userCode = o.optString("user_code"),
            verifyUrl = str(o, "verification_url") ?: "https://trakt.tv/activate",
            intervalSec = o.optInt("interval", 5),
            expiresInSec = o.optInt("expires_in", 600),
            // The URL to open, prefilled with the code.
            qrUrl = completeUrl(
                o, o.optString("user_code"), "https://trakt.tv/activate", CodeStyle.PATH,
            ),
            poll = {
                val t = Http.postJson(
                    "${auth}oauth/device/token",
                    JSONObject().put("code", deviceCode)
                        .put("client_id", prefs.traktClientId)
                        .put("client_secret", prefs.traktClientSecret.ifBlank { null })
                        .toString(),
                    headers(withAuth = false),
                )
                val body = t.obj()
                when {
                    // Success: 200 with an access_token.
                    t.ok && body != null && str(body, "access_token") != null -> {
                        // The tokens are saved before DONE is reported, so a caller seeing DONE
                        // already finds linked true.
                        save(body); PollResult.DONE
                    }
                    // Still waiting — keep polling. 400 (pending), 429 (slow_down), and -1
                    // (network error) must not end the link attempt.
                    t.code == 400 || t.code == 429 || t.code == -1 -> PollResult.PENDING
                    // Everything else is a real failure.
                    else -> {
                        // Turns the final HTTP status into the message failureReason returns. For
                        // example, 410 gives the expiry text, and an unlisted code such as 500
                        // falls to the generic message with its number.
                        reason = when (t.code) {
                            418 -> "Trakt refused that account. While ValFlix's Trakt app is in " +
                                "Development, only the app's owner and people on its allow list " +
                                "(developer.trakt.tv › your app) can link. Check which Trakt " +
                                "account the browser you approved in is signed into, then try again."
                            401, 403 -> "Trakt rejected ValFlix's Client ID (HTTP ${t.code})."
                            410 -> "The code expired before it was approved. Close this and try again."
                            409 -> "That code was already used. Close this and try again."
                            404 -> "Trakt didn't recognise the code. Close this and try again."
                            else -> "Trakt returned an error (HTTP ${t.code}). Try again."
                        }
                        PollResult.FAILED
                    }
                }
            },
            failureReason = { reason },
        )
    }

    /**
     * Stores expiry as absolute epoch seconds: created_at plus expires_in. For example, 1000 and
     * 86400 give 87400. A missing created_at defaults to now and a missing expires_in to one day.
     */
    private fun save(o: JSONObject) {
        prefs.set("trakt.token", o.optString("access_token"))
        // Remember which Client ID this token was issued for.
        prefs.set("trakt.client", prefs.traktClientId)
        prefs.set("trakt.refresh", o.optString("refresh_token"))
        prefs.set("trakt.expires", o.optLong("created_at", System.currentTimeMillis() / 1000) + o.optLong("expires_in", 86400))
    }

    private suspend fun ensureFresh() {
        if (!linked) return
        // Refresh is skipped while more than 600 seconds remain; with expires 87400, refreshing
        // starts at 86800.
        if (System.currentTimeMillis() / 1000 < prefs.long("trakt.expires") - 600) return
        // Try the refresh without a redirect URI first, then with common ones, until one is accepted.
        for (redirect in listOf(null, "urn:ietf:wg:oauth:2.0:oob", "http://localhost")) {
            val body = JSONObject()
                .put("refresh_token", prefs.str("trakt.refresh"))
                .put("client_id", prefs.traktClientId)
                .put("grant_type", "refresh_token")
            if (redirect != null) body.put("redirect_uri", redirect)
            body.put("client_secret", prefs.traktClientSecret.ifBlank { null })
            val t = Http.postJson("${auth}oauth/token", body.toString(), headers(withAuth = false))
            // A body that is not a JSON object moves on to the next redirect variant. If no
            // variant yields an access_token, the stored tokens stay as they were.
            val o = t.obj() ?: continue
            if (str(o, "access_token") != null) { save(o); return }
        }
    }

    override suspend fun status(): String? {
        ensureFresh()
        // The name comes from user.name when str finds it, otherwise from username; null when the
        // settings call gives no object.
        val o = Http.get("${api}users/settings", headers()).obj() ?: return null
        val user = o.optJSONObject("user")
        return user?.let { str(it, "name") } ?: user?.optString("username")
    }

    // ---- helpers ----

    private suspend fun listEntries(path: String, timeKey: String = "listed_at"): List<RowEntry> {
        // A failed or non-array response becomes an empty list, not null, so callers see the same
        // result as an empty Trakt list.
        val items = Http.get("$api$path", headers()).arr()?.objects().orEmpty()
        return items.mapNotNull { o ->
            val t = timeOf(o, timeKey)
            // Lookup tries a nested movie first, then a nested show, then ids at the top level.
            // Top-level items take their type from the path and get no time (at).
            o.optJSONObject("movie")?.optJSONObject("ids")?.tmdbIdOf()
                ?.let { RowEntry(MediaType.MOVIE, it, at = t) }
                ?: o.optJSONObject("show")?.optJSONObject("ids")?.tmdbIdOf()
                    ?.let { RowEntry(MediaType.TV, it, at = t) }
                ?: o.optJSONObject("ids")?.tmdbIdOf()
                    ?.let { RowEntry(if (path.contains("shows")) MediaType.TV else MediaType.MOVIE, it) }
        }
    }

    private suspend fun pausedEntries(path: String): List<RowEntry> {
        val items = Http.get("$api$path", headers()).arr()?.objects().orEmpty()
        return items.mapNotNull { o ->
            val pct = o.optDouble("progress", 0.0).toFloat()
            // Only partly watched items are resumable: anything under 2 or over 92 percent is
            // dropped. For example, 1.5 and 95 go, while 2, 50 and 92 stay.
            if (pct < 2f || pct > 92f) return@mapNotNull null
            val t = timeOf(o, "paused_at")
            // Only movie and episode items produce entries. Episodes take the show's TMDB id plus
            // season and number from the episode object.
            when (o.optString("type")) {
                "movie" -> o.optJSONObject("movie")?.optJSONObject("ids")?.tmdbIdOf()
                    ?.let { RowEntry(MediaType.MOVIE, it, progress = pct, at = t) }
                "episode" -> {
                    val tmdb = o.optJSONObject("show")?.optJSONObject("ids")?.tmdbIdOf()
                    val ep = o.optJSONObject("episode")
                    if (tmdb != null && ep != null) RowEntry(
                        MediaType.TV, tmdb, ep.optInt("season"), ep.optInt("number"), pct, t,
                    ) else null
                }
                else -> null
            }
        }
    }

    /** "Next up" shows, cached for 90 seconds since each one costs a progress call. */
    @Volatile private var nextCache: Pair<Long, List<RowEntry>>? = null

    private suspend fun nextEpisodes(): List<RowEntry> {
        // A list stored less than 90,000 ms ago is reused; stored at t, a call at t+60s reuses it,
        // while one at t+91s fetches again.
        nextCache?.takeIf { System.currentTimeMillis() - it.first < 90_000 }?.let { return it.second }

        // Shows hidden from progress are gathered so they are skipped below; a failed request just
        // gives an empty set.
        val hidden = Http.get("${api}users/hidden/progress_watched?type=show&limit=250", headers())
            .arr()?.objects().orEmpty().mapNotNull { it.optJSONObject("show")?.optJSONObject("ids")?.tmdbIdOf() }
            .toSet()

        // A failed watched-shows request returns an empty list without touching the cache, so the
        // next call tries again.
        val watched = Http.get("${api}sync/watched/shows?extended=noseasons", headers(), readTimeoutSec = 30)
            .arr()?.objects() ?: return emptyList()

        // All coroutines start at once, but at most six progress requests run at the same time.
        val sem = Semaphore(6)
        val results = coroutineScope {
            // Shows are sorted by their last_watched_at strings, newest first. Only the first 30
            // cost a progress call.
            watched.sortedByDescending { it.optString("last_watched_at") }.take(30).map { w ->
                async {
                    val show = w.optJSONObject("show") ?: return@async null
                    val ids = show.optJSONObject("ids") ?: return@async null
                    val tmdb = ids.tmdbIdOf() ?: return@async null
                    if (tmdb in hidden) return@async null
                    // The progress endpoint is addressed by the numeric "trakt" id, not the TMDB
                    // id. The permit is held only for the request itself.
                    val prog = sem.withPermit {
                        Http.get("${api}shows/${ids.optInt("trakt")}/progress/watched?hidden=false&specials=false", headers()).obj()
                    } ?: return@async null
                    // A show whose progress has no next_episode yields no entry.
                    val next = prog.optJSONObject("next_episode") ?: return@async null
                    RowEntry(MediaType.TV, tmdb, next.optInt("season"), next.optInt("number"), at = timeOf(w, "last_watched_at"))
                }
            }.mapNotNull { it.await() }
        }
        // The cache is written only after every progress request has finished, stamped with the
        // completion time.
        nextCache = System.currentTimeMillis() to results
        return results
    }

    /**
     * Null when unlinked lets callers tell "no account" from an empty row. CONTINUE and SHOWS_NEXT
     * join paused items and next-up episodes without removing duplicates, so one show can appear
     * twice.
     */
    override suspend fun row(kind: RowKind): List<RowEntry>? {
        if (!linked) return null
        ensureFresh()
        return when (kind) {
            RowKind.CONTINUE -> pausedEntries("sync/playback?limit=60") + nextEpisodes()
            RowKind.MOVIES_IN_PROGRESS -> pausedEntries("sync/playback/movies?limit=60")
            RowKind.SHOWS_NEXT -> pausedEntries("sync/playback/episodes?limit=60") + nextEpisodes()
            RowKind.MOVIES_RECENT -> listEntries("sync/history/movies?limit=60", "watched_at")
            // Every history row is kept, so a show watched over several episodes yields one entry
            // per episode. A missing episode object leaves season and number null.
            RowKind.SHOWS_RECENT -> Http.get("${api}sync/history/shows?limit=150", headers())
                .arr()?.objects().orEmpty().mapNotNull { o ->
                    val tmdb = o.optJSONObject("show")?.optJSONObject("ids")?.tmdbIdOf() ?: return@mapNotNull null
                    val ep = o.optJSONObject("episode")
                    RowEntry(MediaType.TV, tmdb, ep?.optInt("season"), ep?.optInt("number"), at = timeOf(o, "watched_at"))
                }
            // Watchlist time = when added (listed_at).
            RowKind.WATCHLIST_MOVIES -> listEntries("sync/watchlist/movies/added?limit=60")
            RowKind.WATCHLIST_SHOWS -> listEntries("sync/watchlist/shows/added?limit=60")
            // Recommendations come back as top-level items. listEntries therefore takes their type
            // from "shows" in the path and gives them no time.
            RowKind.RECOMMENDED_MOVIES -> listEntries("recommendations/movies?limit=30&ignore_collected=true")
            RowKind.RECOMMENDED_SHOWS -> listEntries("recommendations/shows?limit=30&ignore_collected=true")
        }
    }

    suspend fun watchedMovieIds(): Set<Int>? {
        if (!linked) return null
        ensureFresh()
        // The full watched list gets a longer read timeout. A failure returns null, which sets it
        // apart from an empty set.
        val items = Http.get("${api}sync/watched/movies", headers(), readTimeoutSec = 30).arr()?.objects()
            ?: return null
        return items.mapNotNull { it.optJSONObject("movie")?.optJSONObject("ids")?.tmdbIdOf() }.toSet()
    }

    /**
     * Started items and where you stopped: "m:<tmdb>" / "e:<tmdb>:<season>:<episode>" → progress %.
     */
    suspend fun playbackProgress(): Map<String, Float>? {
        if (!linked) return null
        ensureFresh()
        // Unlike pausedEntries, no percentage filter applies here, so items near 0 or 100 percent
        // are kept; for a repeated key, the last item wins.
        val items = Http.get("${api}sync/playback?limit=200", headers()).arr()?.objects() ?: return null
        val out = HashMap<String, Float>()
        for (o in items) {
            val pct = o.optDouble("progress", 0.0).toFloat()
            when (o.optString("type")) {
                "movie" -> o.optJSONObject("movie")?.optJSONObject("ids")?.tmdbIdOf()
                    ?.let { out["m:$it"] = pct }
                "episode" -> {
                    val tmdb = o.optJSONObject("show")?.optJSONObject("ids")?.tmdbIdOf()
                    val ep = o.optJSONObject("episode")
                    if (tmdb != null && ep != null)
                        // For example, show 1399, season 2, episode 5 gives the key "e:1399:2:5".
                        out["e:$tmdb:${ep.optInt("season")}:${ep.optInt("number")}"] = pct
                }
            }
        }
        return out
    }

    /** "season:episode" pairs watched for one show. */
    suspend fun showWatchedEpisodes(imdbId: String?): Set<String>? {
        if (!linked) return null
        ensureFresh()
        val o = Http.get("${api}shows/$imdbId/progress/watched?hidden=false&specials=false", headers()).obj()
            ?: return null
        val out = HashSet<String>()
        o.optJSONArray("seasons")?.objects()?.forEach { s ->
            val sNum = s.optInt("number")
            s.optJSONArray("episodes")?.objects()?.forEach { e ->
                if (e.optBoolean("completed")) out.add("$sNum:${e.optInt("number")}")
            }
        }
        return out
    }

    /**
     * Builds the body used by both add and remove, such as {"movies":[{"ids":{"tmdb":603}}]} for a
     * movie and the "shows" key for anything else.
     */
    private fun watchlistBody(type: MediaType, tmdbId: Int): String {
        val key = if (type == MediaType.MOVIE) "movies" else "shows"
        return JSONObject()
            .put(key, JSONArray().put(JSONObject().put("ids", JSONObject().put("tmdb", tmdbId))))
            .toString()
    }

    suspend fun inWatchlist(type: MediaType, tmdbId: Int): Boolean? {
        if (!linked) return null
        ensureFresh()
        val key = if (type == MediaType.MOVIE) "movie" else "show"
        val list = if (type == MediaType.MOVIE) "movies" else "shows"
        // Membership is found by fetching the whole watchlist of that type and scanning each
        // entry's "movie" or "show" ids for the TMDB id.
        val items = Http.get("${api}sync/watchlist/$list", headers()).arr()?.objects() ?: return null
        return items.any { it.optJSONObject(key)?.optJSONObject("ids")?.tmdbIdOf() == tmdbId }
    }

    suspend fun addToWatchlist(type: MediaType, tmdbId: Int): Boolean {
        ensureFresh()
        // Only the response's ok flag is returned.
        return Http.postJson("${api}sync/watchlist", watchlistBody(type, tmdbId), headers()).ok
    }

    suspend fun removeFromWatchlist(type: MediaType, tmdbId: Int): Boolean {
        ensureFresh()
        return Http.postJson("${api}sync/watchlist/remove", watchlistBody(type, tmdbId), headers()).ok
    }

    override suspend fun scrobble(event: WatchEvent) {
        if (!linked) return
        ensureFresh()
        // Progress is clamped to 0–100; for example, 104.2 is sent as 100.0.
        val body = JSONObject().put("progress", event.progressPct.coerceIn(0.0, 100.0))
        if (event.type == MediaType.MOVIE) {
            body.put("movie", JSONObject().put("ids", JSONObject().put("tmdb", event.tmdbId)))
        } else {
            body.put("show", JSONObject().put("ids", JSONObject().put("tmdb", event.tmdbId)))
            // An episode is identified by the show's TMDB id together with its season and episode
            // number.
            body.put("episode", JSONObject().put("season", event.season).put("number", event.episode))
        }
        // Every event is sent to the stop endpoint, and the response is ignored.
        Http.postJson("${api}scrobble/stop", body.toString(), headers())
    }
}
