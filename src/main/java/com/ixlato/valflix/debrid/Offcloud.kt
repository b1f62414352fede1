/*
 * Links the app to Offcloud as a debrid service by storing either an OAuth access token or an API
 * key in prefs, then uses that credential to check which torrent hashes are cached and to turn a
 * source's magnet into a playable link. The token always wins: url() and auth() both check it
 * first, so a stored key is not sent while a token exists. The device-code flow hands back a poll
 * closure that saves the token once granted. Key linking saves the key only after a test call
 * succeeds.
 */
package com.ixlato.valflix.debrid

import com.ixlato.valflix.accounts.CodeStyle
import com.ixlato.valflix.accounts.DeviceCode
import com.ixlato.valflix.accounts.DeviceLinkable
import com.ixlato.valflix.accounts.KeyLinkable
import com.ixlato.valflix.accounts.PollResult
import com.ixlato.valflix.accounts.completeUrl
import com.ixlato.valflix.core.Http
import com.ixlato.valflix.core.Prefs
import com.ixlato.valflix.core.str
import com.ixlato.valflix.core.urlEncode
import com.ixlato.valflix.scrape.ScrapeQuery
import com.ixlato.valflix.scrape.Source

import org.json.JSONObject

/** Offcloud — linked either by OAuth device code (bearer token) or by an
 *  API key passed as a query parameter. */
class Offcloud(private val prefs: Prefs) : DebridService(), DeviceLinkable, KeyLinkable {
    override val id = "oc"
    override val name = "Offcloud"
    override val short = "OC"
    override val keyUrl = "https://offcloud.com/#/account"
    private fun key() = prefs.str("oc.key")
    private fun token() = prefs.str("oc.token")
    /**
     * Either credential alone counts as linked, which is why unlink clears both keys.
     */
    override val linked get() = key().isNotBlank() || token().isNotBlank()
    override fun unlink() { prefs.remove("oc.key", "oc.token") }
    private val api = "https://offcloud.com/api/"
    val oauth = "https://offcloud.com/oauth/"

    private fun url(path: String): String =
        if (token().isNotBlank()) api + path else "$api$path?key=${key().urlEncode()}"
    private fun auth(): Map<String, String> =
        if (token().isNotBlank()) mapOf("Authorization" to "Bearer ${token()}") else emptyMap()

    override suspend fun startDeviceLink(): DeviceCode? {
        val r = Http.postJson("${oauth}device/code", "{}").obj() ?: return null
        val dev = r.str("device_code") ?: return null
        val user = r.str("user_code") ?: return null
        // Accepts either field spelling and falls back to the activate page.
        val ver = r.str("verification_uri") ?: r.str("verification_url") ?: "https://offcloud.com/activate"
        // Interval and expiry default to 5 and 600 when the response omits them.
        return DeviceCode(user, ver, r.optInt("interval", 5), r.optInt("expires_in", 600),
            qrUrl = r.completeUrl(user, "https://offcloud.com/activate", CodeStyle.QUERY),
            poll = {
                val body = JSONObject().put("grant_type",
                    "urn:ietf:params:oauth:grant-type:device_code").put("device_code", dev).toString()
                val t = Http.postJson("${oauth}token", body).obj()
                val at = t?.str("access_token")
                when {
                    // Saving the token switches url() and auth() to bearer mode for every later
                    // call.
                    at != null -> { prefs.set("oc.token", at); PollResult.DONE }
                    // Only these two errors stop polling; a null response or any other error keeps
                    // it pending.
                    t?.optString("error") in listOf("expired_token", "access_denied") -> PollResult.FAILED
                    else -> PollResult.PENDING
                }
            })
    }

    override suspend fun linkWithKey(key: String): String? {
        // Probe the cache endpoint with a dummy hash to validate the key.
        val b = JSONObject().put("hashes", org.json.JSONArray(listOf("0000000000000000000000000000000000000000"))).toString()
        // Builds the URL from the candidate key directly, since url() would use the saved key or a
        // token instead.
        val r = Http.postJson("${api}cache?key=${key.trim().urlEncode()}", b)
        // Returns a message on failure and null on success.
        if (!r.ok || r.obj()?.has("error") == true) return "Offcloud didn't accept that key."
        prefs.set("oc.key", key.trim()); return null
    }
    /**
     * Reports based on the token alone, so the key text is shown whenever no token is stored.
     */
    override suspend fun status() = if (token().isNotBlank()) "Linked" else "API key linked"

    override suspend fun checkCached(hashes: List<String>, q: ScrapeQuery): Set<String> {
        // Sends at most 100 hashes per request, so 250 hashes take three calls (100, 100, 50); a
        // failed call adds nothing instead of aborting.
        val cached = hashes.chunked(100).flatMap { chunk ->
            val body = JSONObject().put("hashes", org.json.JSONArray(chunk)).toString()
            Http.postJson(url("cache"), body, headers = auth(), timeoutSec = 15).obj()
                ?.optJSONArray("cachedItems")?.let { arr ->
                    (0 until arr.length()).map { arr.optString(it).lowercase() }
                } ?: emptyList()
        }
        return cached.toSet()
    }

    override suspend fun resolve(source: Source, q: ScrapeQuery): String? {
        val body = JSONObject().put("url", source.magnet).toString()
        val su = Http.postJson(url("cloud"), body, auth()).obj() ?: return null
        // Returns null for anything not yet downloaded; it does not wait.
        if (su.optString("status") != "downloaded") return null
        val reqId = su.str("requestId") ?: return null
        val arr = Http.get(url("cloud/explore/$reqId"), auth()).arr()
        // An empty or missing file listing falls back to the url given by the submit response.
        if (arr == null || arr.length() == 0) return su.str("url")
        // Only http links are kept; the pick matches on each link's URL-decoded last path segment.
        val links = (0 until arr.length()).map { arr.optString(it) }.filter { it.startsWith("http") }
        // Sizes are unknown, so every file gets 0. If no pick is made, nothing plays.
        return FilePick.pick(links, { java.net.URLDecoder.decode(it.substringAfterLast('/'), "UTF-8") },
            { 0L }, q)
    }
}
