/*
 * Links an account to a tracker API through a PIN device flow, keeps the issued access token in
 * prefs, then reads list rows and posts finished plays. startDeviceLink requests a user code and
 * returns a DeviceCode whose poll closure stores the token once the server grants it. Both linked
 * and headers read that stored token, so the row and scrobble calls only act after linking
 * succeeds. row maps each RowKind to one or more list fetches and turns JSON entries into RowEntry
 * values keyed by tmdb id, dropping entries that have none.
 */
package com.ixlato.valflix.accounts

import com.ixlato.valflix.core.Http
import com.ixlato.valflix.core.Prefs
import com.ixlato.valflix.core.objects
import com.ixlato.valflix.core.str
import com.ixlato.valflix.core.urlEncode
import com.ixlato.valflix.tmdb.MediaType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Simkl: a movie + show tracker, linked through a PIN device flow.
 *
 * They call it "plan to watch" rather than watchlist, and scrobble via /sync/history.
 */
class Simkl(private val prefs: Prefs) : MetaAccount, DeviceLinkable {
    private val api = "https://api.simkl.com/"

    override val id = "simkl"
    override val name = "Simkl"
    /**
     * Linked state comes only from whether a non-blank token is stored, so unlinking just removes
     * that key.
     */
    override val linked get() = prefs.str("simkl.token").isNotBlank()
    override fun unlink() = prefs.remove("simkl.token")

    /**
     * Rebuilt on every call, so a token saved by the poll closure is used right away.
     */
    private fun headers() = mapOf(
        "Content-Type" to "application/json",
        "simkl-api-key" to prefs.simklClientId,
        "Authorization" to "Bearer ${prefs.str("simkl.token")}",
    )

    override suspend fun startDeviceLink(): DeviceCode? {
        val cid = prefs.simklClientId
        // Without a configured client id no PIN can be requested, so the flow is not offered.
        if (cid.isBlank()) return null
        val uri = "urn:ietf:wg:oauth:2.0:oob"
        // A failed request or a non-object reply ends the attempt with null.
        val start = Http.get("${api}oauth/pin?client_id=$cid&redirect=${uri.urlEncode()}").obj() ?: return null
        val userCode = start.str("user_code") ?: return null
        // Falls back to the fixed pin page if the reply has no verification url; the interval
        // defaults to 5 s and expiry to 900 s.
        val verify = start.str("verification_url") ?: "https://simkl.com/pin"
        return DeviceCode(
            userCode = userCode,
            verifyUrl = verify,
            intervalSec = start.optInt("interval", 5),
            expiresInSec = start.optInt("expires_in", 900),
            qrUrl = start.completeUrl(userCode, "https://simkl.com/pin", CodeStyle.PATH),
            poll = suspend {
                // Each poll asks for the state of this user code; once an access_token appears it
                // is saved, which turns linked true for every later call. Any other reply,
                // including a failed request, stays PENDING, so expiry on the caller's side is
                // what stops polling.
                val r = Http.get("${api}oauth/pin/$userCode?client_id=$cid").obj()
                val token = r?.str("access_token")
                when {
                    token != null -> { prefs.set("simkl.token", token); PollResult.DONE }
                    r?.optString("result") == "KO" -> PollResult.PENDING
                    else -> PollResult.PENDING
                }
            },
        )
    }

    override suspend fun status(): String? {
        // Prefers the user's name and falls back to the account id; returns null if the reply is
        // not an object.
        val json = Http.postJson("${api}users/settings", "{}", headers()).obj() ?: return null
        return json.optJSONObject("user")?.str("name")
            ?: json.optJSONObject("account")?.optString("id")
    }

    // tmdb ids on the plan-to-watch list of one kind ("movies" or "shows")
    private suspend fun planToWatch(kind: String, type: MediaType): List<Pair<MediaType, Int>> {
        val json = Http.get("${api}sync/all-items/$kind/plantowatch", headers()).obj() ?: return emptyList()
        // Entries nest their ids under the singular key, e.g. kind "movies" reads movie.ids.
        val key = if (kind == "movies") "movie" else "show"
        return json.optJSONArray(kind)?.objects()?.mapNotNull { it.optJSONObject(key)?.optJSONObject("ids")?.tmdbIdOf()?.let { id -> type to id } } ?: emptyList()
    }

    private suspend fun items(kind: String, status: String) =
        Http.get("${api}sync/all-items/$kind/$status", headers()).obj()?.optJSONArray(kind)?.objects() ?: emptyList()

    /**
     * The episode label in epField goes through parseSxE; if it doesn't parse, season and episode
     * stay null but the show is still kept.
     */
    private fun showEntry(o: JSONObject, epField: String): RowEntry? {
        val ids = o.optJSONObject("show")?.optJSONObject("ids")
        val tmdb = ids?.tmdbIdOf() ?: return null
        val ep = parseSxE(o.str(epField))
        return RowEntry(MediaType.TV, tmdb, ep?.first, ep?.second, at = o.timeOf("last_watched_at", "added_to_watchlist_at"))
    }

    private suspend fun paused(): List<RowEntry> {
        val all = Http.get("${api}sync/playback", headers()).arr()?.objects() ?: emptyList()
        return all.mapNotNull { o ->
            val p = o.optDouble("progress", 0.0).toFloat()
            // Only plays from 2 to 92 percent count as paused, e.g. 1.5 and 95 are dropped while
            // 50 is kept.
            if (p < 2f || p > 92f) return@mapNotNull null
            val pausedAt = o.timeOf("paused_at")
            // a movie without a tmdb id falls through to the show lookup
            val movie = o.optJSONObject("movie")?.optJSONObject("ids")?.tmdbIdOf()?.let { tmdb ->
                RowEntry(MediaType.MOVIE, tmdb, progress = p, at = pausedAt)
            }
            if (movie != null) return@mapNotNull movie
            val ids = o.optJSONObject("show")?.optJSONObject("ids")
            val tmdb = ids?.tmdbIdOf() ?: return@mapNotNull null
            val ep = o.optJSONObject("episode")
            // Season and number default to 0 through optInt when the episode object lacks them.
            RowEntry(MediaType.TV, tmdb, ep?.optInt("season"), ep?.optInt("number"), progress = p, at = pausedAt)
        }
    }

    override suspend fun row(kind: RowKind): List<RowEntry>? {
        // Null means unlinked or unsupported kind, while a failed fetch yields an empty list.
        if (!linked) return null
        return when (kind) {
            RowKind.WATCHLIST_MOVIES -> items("movies", "plantowatch").mapNotNull { o ->
                val tmdb = o.optJSONObject("movie")?.optJSONObject("ids")?.tmdbIdOf() ?: return@mapNotNull null
                RowEntry(MediaType.MOVIE, tmdb, at = o.timeOf("added_to_watchlist_at"))
            }
            RowKind.WATCHLIST_SHOWS -> items("shows", "plantowatch").mapNotNull { showEntry(it, "next_to_watch") }
            RowKind.MOVIES_RECENT -> items("movies", "completed").mapNotNull { o ->
                val tmdb = o.optJSONObject("movie")?.optJSONObject("ids")?.tmdbIdOf() ?: return@mapNotNull null
                RowEntry(MediaType.MOVIE, tmdb, at = o.timeOf("last_watched_at"))
            }
            // Watching entries come before completed ones, and a show present in both appears
            // twice.
            RowKind.SHOWS_RECENT ->
                (items("shows", "watching") + items("shows", "completed")).mapNotNull { showEntry(it, "last_watched") }
            // partial plays in progress + shows mid-watch in one resume row
            RowKind.CONTINUE -> paused() + items("shows", "watching").mapNotNull { showEntry(it, "next_to_watch") }
            // Each of these rows fetches playback again rather than sharing one result.
            RowKind.MOVIES_IN_PROGRESS -> paused().filter { it.type == MediaType.MOVIE }
            RowKind.SHOWS_NEXT -> paused().filter { it.type == MediaType.TV } + items("shows", "watching").mapNotNull { showEntry(it, "next_to_watch") }
            else -> null
        }
    }

    override suspend fun scrobble(event: WatchEvent) {
        // Plays below 85 percent are never sent, e.g. 84 returns early.
        if (!linked || event.progressPct < 85) return
        val ids = org.json.JSONObject().put("tmdb", event.tmdbId)
        // Movies are identified by tmdb id alone; episodes are nested as shows, then seasons, then
        // episodes by number.
        val body = if (event.type == MediaType.MOVIE) {
            org.json.JSONObject().put("movies", org.json.JSONArray().put(org.json.JSONObject().put("ids", ids)))
        } else {
            org.json.JSONObject().put("shows", org.json.JSONArray().put(org.json.JSONObject().put("ids", ids)
                .put("seasons", org.json.JSONArray().put(org.json.JSONObject().put("number", event.season)
                    .put("episodes", org.json.JSONArray().put(org.json.JSONObject().put("number", event.episode)))))))
        }
        // The response is ignored, so a failed post is not retried.
        Http.postJson("${api}sync/history", body.toString(), headers())
    }
}
