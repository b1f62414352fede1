/*
 * Links a Premiumize account either through a pasted API key or through a device-code flow, stores
 * the credential in prefs, and uses it for account status, cache checks and direct-download
 * resolution. status, checkCached and resolve build every request with url() and auth(). When a
 * bearer token is stored it goes in a header, otherwise the key goes in the query string, so a
 * token wins whenever both exist. startDeviceLink hands back a DeviceCode carrying a poll lambda
 * that stores the token once it is granted. unlink clears key, token and client together.
 */
package com.ixlato.valflix.debrid

import com.ixlato.valflix.accounts.DeviceCode
import com.ixlato.valflix.accounts.DeviceLinkable
import com.ixlato.valflix.accounts.KeyLinkable
import com.ixlato.valflix.accounts.PollResult
import com.ixlato.valflix.core.Http
import com.ixlato.valflix.core.Prefs
import com.ixlato.valflix.core.objects
import com.ixlato.valflix.core.str
import com.ixlato.valflix.core.urlEncode
import com.ixlato.valflix.scrape.ScrapeQuery
import com.ixlato.valflix.scrape.Source

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Premiumize(private val prefs: Prefs) : DebridService(), DeviceLinkable, KeyLinkable {
    override val id = "pm"
    override val name = "Premiumize"
    override val short = "PM"
    override val keyUrl = "https://www.premiumize.me/account"

    private val api = "https://www.premiumize.me/api/"
    private val clientId get() = prefs.premiumizeClientId
    /**
     * Device linking is offered only when a client id is configured, and startDeviceLink returns
     * null without one.
     */
    override val codeLinking get() = clientId.isNotBlank()

    private val key get() = prefs.str("pm.key")
    private val token get() = prefs.str("pm.token")
    override val linked get() = key.isNotBlank() || token.isNotBlank()

    override fun unlink() = prefs.remove("pm.key", "pm.token", "pm.client")

    /**
     * With a token the path is sent bare and auth() supplies the header, while without one the
     * trimmed key is URL-encoded into the query.
     */
    private fun url(path: String): String =
        if (token.isNotBlank()) "$api$path" else "$api$path?apikey=${urlEncode(key)}"
    private fun auth(): Map<String, String> =
        if (token.isNotBlank()) mapOf("Authorization" to "Bearer $token") else emptyMap()

    override suspend fun startDeviceLink(): DeviceCode? {
        val cid = clientId
        if (cid.isBlank()) return null
        val j = Http.postForm("https://www.premiumize.me/token",
            listOf("response_type" to "device_code", "client_id" to cid)).obj() ?: return null
        val deviceCode = j.str("device_code") ?: return null
        val userCode = j.str("user_code") ?: return null
        val uri = j.str("verification_uri") ?: "https://www.premiumize.me/device"
        return DeviceCode(
            userCode = userCode,
            verifyUrl = uri,
            intervalSec = j.optInt("interval", 5),
            expiresInSec = j.optInt("expires_in", 600),
            qrUrl = uri
        ) {
            // Each poll exchanges the saved device code for an access token, reading clientId
            // afresh rather than the captured cid.
            val resp = Http.postForm("https://www.premiumize.me/token", listOf(
                "grant_type" to "device_code",
                "client_id" to clientId,
                "code" to deviceCode
            )).obj()
            val access = resp?.str("access_token")
            when {
                // On success both the token and the client id it was issued to are saved. Only
                // access_denied and expired_token end with FAILED, and an unreadable reply or any
                // other error stays PENDING.
                access != null -> { prefs["pm.token"] = access; prefs["pm.client"] = clientId; PollResult.DONE }
                resp?.optString("error") == "access_denied" || resp?.optString("error") == "expired_token" -> PollResult.FAILED
                else -> PollResult.PENDING
            }
        }
    }

    override suspend fun linkWithKey(key: String): String? {
        val j = Http.get("${api}account/info?apikey=${urlEncode(key.trim())}").obj()
        // Null means the key was accepted and saved. Otherwise the server's message is returned,
        // or a generic text when the reply is missing or has a blank message.
        if (j?.optString("status") != "success") return j?.optString("message").takeUnless { it.isNullOrBlank() }
            ?: "Premiumize didn't accept that key."
        prefs["pm.key"] = key.trim()
        return null
    }

    override suspend fun status(): String? {
        val j = Http.get(url("account/info"), auth()).obj() ?: return null
        // A reply lacking success status means the stored credential was refused.
        if (j.optString("status") != "success") return "Link rejected - unlink and link again"
        // premium_until is in epoch seconds, so it is multiplied by 1000 for Date, and 0 or a
        // missing value reports a free account.
        val until = j.optLong("premium_until", 0)
        return if (until > 0) "Premium until " +
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(until * 1000))
        else "Free account"
    }

    override suspend fun checkCached(hashes: List<String>, q: ScrapeQuery): Set<String> {
        val cached = HashSet<String>()
        // Hashes are checked 100 per request, so 250 hashes make requests of 100, 100 and 50.
        // Results are matched to the chunk by position, so a failed chunk adds nothing.
        hashes.chunked(100).forEach { chunk ->
            val form = chunk.map { "items[]" to it }
            val j = Http.postForm(url("cache/check"), form, auth(), timeoutSec = 30).obj()
            j?.optJSONArray("response")?.let { arr ->
                chunk.forEachIndexed { i, h -> if (arr.optBoolean(i, false)) cached += h }
            }
        }
        return cached
    }

    override suspend fun resolve(source: Source, q: ScrapeQuery): String? {
        val j = Http.postForm(url("transfer/directdl"), listOf("src" to source.magnet), auth()).obj()
            ?: return null
        if (j.optString("status") != "success") return null
        val files = j.optJSONArray("content")?.objects().orEmpty()
        // FilePick chooses among the transfer's files by path and size against the query, then
        // link is preferred over stream_link.
        val file = FilePick.pick(files, { it.optString("path") },
            { it.optLong("size") }, q) ?: return null
        return file.str("link") ?: file.str("stream_link")
    }
}
