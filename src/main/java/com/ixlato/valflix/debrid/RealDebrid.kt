/*
 * Links a Real-Debrid account through the device-code flow and turns a scraped torrent source into
 * a direct download URL. The DeviceCode from startDeviceLink carries a poll block that trades the
 * device code for client credentials. It then calls refreshToken, which stores the access token,
 * refresh code and expiry in prefs under rd.* keys. token() reads those keys and refreshes near
 * expiry, and auth, status, checkCached and resolve all depend on it. resolve adds a magnet,
 * selects one file, waits for the download, unrestricts its link and then deletes the torrent.
 */
package com.ixlato.valflix.debrid

import com.ixlato.valflix.accounts.CodeStyle
import com.ixlato.valflix.accounts.DeviceCode
import com.ixlato.valflix.accounts.DeviceLinkable
import com.ixlato.valflix.accounts.PollResult
import com.ixlato.valflix.accounts.completeUrl
import com.ixlato.valflix.core.Http
import com.ixlato.valflix.core.Prefs
import com.ixlato.valflix.core.objects
import com.ixlato.valflix.core.str
import com.ixlato.valflix.scrape.ScrapeQuery
import com.ixlato.valflix.scrape.Source
import kotlinx.coroutines.delay

/** Real-Debrid over its REST API, linked with the OAuth2 device flow. */
class RealDebrid(private val prefs: Prefs) : DebridService(), DeviceLinkable {
    override val id = "rd"
    override val name = "Real-Debrid"
    override val short = "RD"
    /**
     * Linked state depends only on a non-blank stored access token, so clearing rd.token alone
     * counts as unlinked.
     */
    override val linked: Boolean get() = prefs.str("rd.token").isNotBlank()

    /**
     * Removes every rd.* key this class writes, so a later link starts from fresh credentials.
     */
    override fun unlink() { prefs.remove("rd.token", "rd.refresh", "rd.client_id", "rd.secret", "rd.expires") }

    override suspend fun startDeviceLink(): DeviceCode? {
        // Returns null when the request fails or the reply has no device_code, leaving the caller
        // no code to show.
        val r = Http.get("$oauth/device/code?client_id=$openClientId&new_credentials=yes").obj() ?: return null
        val deviceCode = str(r, "device_code") ?: return null
        return DeviceCode(
            userCode = r.optString("user_code"),
            verifyUrl = str(r, "verification_url") ?: "https://real-debrid.com/device",
            intervalSec = r.optInt("interval", 5),
            expiresInSec = r.optInt("expires_in", 600),
            qrUrl = completeUrl(r, r.optString("user_code"), "https://real-debrid.com/device", CodeStyle.PATH),
        ) {
            // Each poll asks for credentials; until the user confirms, client_id or client_secret
            // is missing and the poll stays PENDING.
            val cred = Http.get("$oauth/device/credentials?client_id=$openClientId&code=$deviceCode").obj()
            val cid = cred?.let { str(it, "client_id") }; val sec = cred?.let { str(it, "client_secret") }
            if (cid == null || sec == null) PollResult.PENDING else {
                // The device code is stored under rd.refresh because refreshToken sends that key
                // as its code, so the first exchange uses the device code and later ones the
                // returned refresh token.
                prefs.set("rd.client_id", cid); prefs.set("rd.secret", sec); prefs.set("rd.refresh", deviceCode)
                if (refreshToken()) PollResult.DONE else PollResult.FAILED
            }
        }
    }

    private suspend fun refreshToken(): Boolean {
        val t = Http.postForm("$oauth/token", listOf(
            "client_id" to prefs.str("rd.client_id"), "client_secret" to prefs.str("rd.secret"),
            "code" to prefs.str("rd.refresh"), "grant_type" to "http://oauth.net/grant_type/device/1.0",
        )).obj() ?: return false
        val token = str(t, "access_token") ?: return false
        prefs.set("rd.token", token)
        str(t, "refresh_token")?.let { prefs.set("rd.refresh", it) }
        // Expiry is kept in epoch seconds; at second 1000 with expires_in 3600 it becomes 4600,
        // and 3600 is used when the field is absent.
        prefs.set("rd.expires", System.currentTimeMillis() / 1000 + t.optLong("expires_in", 3600))
        return true
    }

    private suspend fun token(): String? {
        if (!linked) return null
        val exp = prefs.long("rd.expires")
        // Refreshes within 120 seconds of expiry, so with exp 4600 from second 4481 on; the
        // refresh result is not checked here, and the stored token is returned either way.
        if (System.currentTimeMillis() / 1000 > exp - 120) refreshToken()
        return prefs.str("rd.token").ifBlank { null }
    }

    /**
     * The header is built even when token() yields null, then with nothing after Bearer.
     */
    private suspend fun auth(): Map<String, String> = mapOf("Authorization" to "Bearer ${token() ?: ""}")

    override suspend fun status(): String? {
        val me = Http.get("$api/user", auth()).obj() ?: return null
        // Keeps only the first ten characters of expiration, the leading date part of the
        // timestamp.
        val exp = str(me, "expiration")?.take(10).orEmpty()
        val type = me.optString("type").replaceFirstChar { it.uppercase() }
        // Yields the username, the capitalised account type and, only when an expiration was
        // given, an until suffix.
        return "${me.optString("username")} · $type${if (exp.isNotBlank()) " until $exp" else ""}"
    }

    // Cache probes go through the Torrentio cache check with the RD token; only the hashes
    // that were asked for are returned.
    override suspend fun checkCached(hashes: List<String>, q: ScrapeQuery): Set<String> =
        token()?.let { TorrentioCacheCheck.cached("realdebrid=$it", "[RD+]", q).intersect(hashes.toSet()) }.orEmpty()

    override suspend fun resolve(source: Source, q: ScrapeQuery): String? {
        val a = auth()
        val add = Http.postForm("$api/torrents/addMagnet", listOf("magnet" to source.magnet), a).obj() ?: return null
        // This return comes before the try, so a reply without an id skips the delete in finally.
        val id = str(add, "id") ?: return null
        return try {
            val info = Http.get("$api/torrents/info/$id", a).obj() ?: return null
            val files = info.optJSONArray("files")?.objects().orEmpty()
            val pick = FilePick.pick(files, { it.optString("path") }, { it.optLong("bytes") }, q)
            // A null pick means no suitable file; the finally block still deletes the added
            // torrent.
            if (pick == null) return null
            // The selectFiles reply is not checked; the polling below shows whether the download
            // proceeds.
            Http.postForm("$api/torrents/selectFiles/$id", listOf("files" to pick.optString("id")), a)
            // Poll info up to six times, a second apart, until the torrent is "downloaded",
            // then take its first link.
            var link: String? = null
            repeat(6) {
                // Once a link is set, the remaining iterations make no requests and no delays.
                if (link != null) return@repeat
                val i = Http.get("$api/torrents/info/$id", a).obj()
                val downloaded = i != null && i.optString("status") == "downloaded"
                if (downloaded) link = i.optJSONArray("links")?.optString(0) else delay(1000)
            }
            // After six polls without a downloaded status, roughly six seconds of waiting, resolve
            // gives up with null.
            val linkStr = link ?: return null
            // Unrestricting turns the torrent's link into the direct download URL returned to the
            // caller.
            val unrest = Http.postForm("$api/unrestrict/link", listOf("link" to linkStr), a).obj() ?: return null
            str(unrest, "download")
        } finally {
            // The torrent is always removed from the account again.
            Http.delete("$api/torrents/delete/$id", a)
        }
    }

    companion object {
        private val openClientId = "YOUR_REAL_DEBRID_CLIENT_ID"
        private val api = "https://api.real-debrid.com/rest/1.0"
        private val oauth = "https://api.real-debrid.com/oauth/v2"
    }
}
