/*
 * Talks to the TorBox HTTP API to link an account, describe its plan, check which torrent and
 * Usenet hashes are already cached, and turn a magnet or NZB link into a direct download URL. The
 * API key is stored in prefs under "tb.key". Device-code linking and key linking write it, unlink
 * removes it, and auth builds a bearer header from it for each request. Resolving always runs in
 * the same order: create the download, poll its list entry until files appear, let FilePick choose
 * a file for the query, then request that file's link.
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
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/** TorBox loest Torrents und Usenet/NZB-Downloads auf. */
class TorBox(private val prefs: Prefs) : DebridService(), DeviceLinkable, KeyLinkable {
    override val id = "tb"

    override val name = "TorBox"
    override val short = "TB"
    override val keyUrl = "https://torbox.app/settings"
    /**
     * True as soon as any non-blank key is stored; the key itself is not checked here.
     */
    override val linked get() = key.isNotBlank()
    private val key get() = prefs.str("tb.key")
    private val api = "https://api.torbox.app/v1/api/"
    /**
     * Defaults to the stored key, but linkWithKey passes a candidate key so it can be tested
     * before it is saved.
     */
    private fun auth(k: String = key) = mapOf("Authorization" to "Bearer $k")

    /** Geraete-Code-Flow; das erhaltene Token wird als API-Schluessel gespeichert. */
    override suspend fun startDeviceLink(): DeviceCode? {
        val res = Http.get("${api}user/auth/device/start?app=ValFlix").obj() ?: return null
        if (!res.optBoolean("success")) return null
        val d = res.optJSONObject("data") ?: return null
        val deviceCode = str(d, "device_code") ?: return null
        val userCode = str(d, "code") ?: return null
        // A link from the server is used only if it contains the user code; otherwise one is built
        // with the url-encoded code.
        val link = (str(d, "verification_uri_complete") ?: str(d, "friendly_verification_url"))
            ?.takeIf { it.contains(userCode) }
            ?: "https://torbox.app/oauth/device?app=ValFlix&code=${urlEncode(userCode)}"
        // The expiry is fixed at 900 seconds whatever the response says, and the poll interval
        // falls back to 5 seconds.
        return DeviceCode(userCode, "https://torbox.app/oauth/device",
            intervalSec = d.optInt("interval", 5), expiresInSec = 900, qrUrl = link,
            poll = {
                val body = org.json.JSONObject().put("device_code", deviceCode).put("code", userCode).toString()
                val r = Http.postJson("${api}user/auth/device/token", body).obj()
                val data = r?.opt("data")
                val token = when {
                    // On success the token may be a plain string in data or an object field under
                    // one of four names, tried in order; the first one found wins.
                    r != null && r.optBoolean("success") -> when (data) {
                        is String -> data.takeIf { it.isNotBlank() }?.trim()
                        is org.json.JSONObject -> listOf("token", "api_token", "api_key", "access_token")
                            .firstNotNullOfOrNull { str(data, it) }
                        else -> null
                    }
                    else -> null
                }
                val error = r?.optString("error")?.uppercase().orEmpty()
                when {
                    // Saving the token here makes linked true, so every later call authenticates
                    // with it.
                    token != null -> { prefs.set("tb.key", token); PollResult.DONE }
                    // Only these error codes stop polling as failed; any other error, a null
                    // response or a failed request keeps it pending.
                    error in setOf("ITEM_NOT_FOUND", "DEVICE_CODE_EXPIRED", "DEVICE_CODE_INVALID",
                        "INVALID_DEVICE_CODE") -> PollResult.FAILED
                    else -> PollResult.PENDING
                }
            })
    }

    override suspend fun linkWithKey(key: String): String? {
        val res = Http.get("${api}user/me", auth(key.trim())).obj()
        // The trimmed key is saved only after user/me reports success. Null means success, and any
        // string returned is an error message.
        if (res != null && res.optBoolean("success")) { prefs.set("tb.key", key.trim()); return null }
        return res?.optString("detail")?.takeIf { it.isNotBlank() } ?: "TorBox didn't accept that key."
    }

    override suspend fun status(): String? {
        val d = Http.get("${api}user/me", auth()).obj()?.optJSONObject("data") ?: return null
        // A missing plan or any number other than 1 to 3 is shown as "Free".
        val plan = when (d.optInt("plan", 0)) {
            1 -> "Essential"
            2 -> "Pro"
            3 -> "Standard"
            else -> "Free"
        }
        // The first ten characters keep the date part of an ISO timestamp. optString gives the
        // text "null" for a JSON null, hence the check below.
        val expires = d.optString("premium_expires_at").take(10)
        val until = if (expires.isNotBlank() && expires != "null") " until $expires" else ""
        return "${d.optString("email")} · $plan$until"
    }

    override fun unlink() = prefs.remove("tb.key")

    override suspend fun checkCached(hashes: List<String>, q: ScrapeQuery): Set<String> {
        val cached = mutableSetOf<String>()
        // Hashes go in batches of at most 100, so 250 hashes make three requests; a batch that
        // fails simply adds nothing.
        for (chunk in hashes.chunked(100)) {
            val body = org.json.JSONObject().put("hashes", JSONArray(chunk))
            val res = Http.postJson("${api}torrents/checkcached?format=list", body.toString(), auth(), timeout = 15)
                .obj()
            // The data may be a list of objects with a hash field or an object keyed by hash; both
            // forms are lowercased so callers can match without regard to case.
            when (val data = res?.opt("data")) {
                is JSONArray -> data.objects().mapNotNull { str(it, "hash") }.forEach { cached += it.lowercase() }
                is org.json.JSONObject -> data.keys().forEach { cached += it.lowercase() }
            }
        }
        return cached
    }

    override suspend fun resolve(source: Source, q: ScrapeQuery): String? {
        val create = Http.postForm("${api}torrents/createtorrent", listOf(
            "magnet" to source.magnet, "seed" to "3", "allow_zip" to "false"), auth()).obj()
        val data = create?.optJSONObject("data") ?: return null
        // A missing or non-positive id ends resolving with null.
        val torrentId = data.optLong("torrent_id", -1).takeIf { it > 0 } ?: return null
        var best: JSONArray? = null
        // Polls up to 10 times, one second apart. If no files appear, best stays null and FilePick
        // gets an empty list.
        for (attempt in 0 until 10) {
            val list = Http.get("${api}torrents/mylist?id=$torrentId&bypass_cache=true", auth()).obj()
            val files = list?.optJSONObject("data")?.optJSONArray("files")
            if (files != null && files.length() > 0) { best = files; break }
            delay(1000)
        }
        val item = FilePick.pick(best?.objects() ?: emptyList(),
            { str(it, "name") ?: it.optString("short_name") }, { it.optLong("size") }, q) ?: return null
        // The key is sent both as the token parameter and in the bearer header.
        val dl = Http.get("${api}torrents/requestdl?token=${urlEncode(key)}" +
            "&torrent_id=$torrentId&file_id=${item.optInt("id")}", auth(), timeout = 28).obj()
        // The download URL is the string in the response's data field.
        return dl?.let { str(it, "data") }
    }

    /** Cache-Pruefung fuer Usenet-Downloads per 32-stelligem MD5-Hash. */
    suspend fun usenetCached(md5s: List<String>): Set<String> {
        val cached = mutableSetOf<String>()
        // Only 32-character entries are kept, and duplicates are removed before batching.
        for (chunk in md5s.filter { it.length == 32 }.distinct().chunked(100)) {
            val body = org.json.JSONObject().put("hashes", JSONArray(chunk))
            val res = Http.postJson("${api}usenet/checkcached?format=list", body.toString(), auth(), timeout = 15).obj()
            when (val data = res?.opt("data")) {
                is JSONArray -> for (i in 0 until data.length()) {
                    // List entries may be bare hash strings or objects with a hash field.
                    when (val e = data.opt(i)) {
                        is String -> cached += e.lowercase()
                        is org.json.JSONObject -> str(e, "hash")?.let { cached += it.lowercase() }
                    }
                }
                is org.json.JSONObject -> data.keys().forEach { k ->
                    if (k.length == 32) cached += k.lowercase()
                    // In the object form, both a 32-character key and any hash nested under that
                    // key are added.
                    data.optJSONObject(k)?.let { str(it, "hash")?.let { h -> cached += h.lowercase() } }
                }
            }
        }
        return cached
    }

    suspend fun resolveNzb(link: String, name: String, q: ScrapeQuery): String? {
        val create = Http.postForm("${api}usenet/createusenetdownload",
            listOf("link" to link, "name" to name), auth(), timeout = 30).obj()
        val data = create?.optJSONObject("data") ?: return null
        // The download id is looked for under three field names, and the first positive value is
        // used.
        val usenetId = listOf("usenetdownload_id", "usenet_id", "id").firstNotNullOfOrNull {
            data.optLong(it, -1).takeIf { v -> v > 0 }
        } ?: return null
        var files: List<org.json.JSONObject> = emptyList()
        // Up to 60 polls, 1.5 seconds apart, about 90 seconds in all. The files from the last poll
        // are kept even if the download never finished, so a file can still be picked after the
        // loop ends.
        for (attempt in 0 until 60) {
            val list = Http.get("${api}usenet/mylist?id=$usenetId&bypass_cache=true", auth()).obj()
            // Data may be a single object or an array, in which case only its first element is
            // read.
            val entry = list?.optJSONObject("data") ?: list?.optJSONArray("data")?.optJSONObject(0)
            // Progress of 0.99 or more counts as finished, as do the finished and cached flags.
            val done = entry != null && (entry.optBoolean("download_finished") || entry.optBoolean("cached") ||
                entry.optDouble("progress", 0.0) >= 0.99)
            val f = entry?.optJSONArray("files")?.objects() ?: emptyList()
            files = f
            if (done && f.isNotEmpty()) break
            delay(1500)
        }
        val item = FilePick.pick(files, { str(it, "name") ?: it.optString("short_name") },
            { it.optLong("size") }, q) ?: return null
        val dl = Http.get("${api}usenet/requestdl?token=${urlEncode(key)}" +
            "&usenet_id=$usenetId&file_id=${item.optInt("id")}", auth(), timeout = 28).obj()
        return dl?.let { str(it, "data") }
    }
}
