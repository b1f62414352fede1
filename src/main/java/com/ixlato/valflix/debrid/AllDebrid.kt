/*
 * Links an AllDebrid account through a PIN flow, then uses the stored API key to report account
 * status, check cache state and turn a magnet into a streamable link. The key lives in prefs under
 * "ad.key", and every authenticated request carries it through url(). Cache checks go to
 * TorrentioCacheCheck, and only hashes the caller asked about are kept. resolve uploads the
 * magnet, lists its files, picks one, unlocks it, and deletes the magnet again on every path.
 */
package com.ixlato.valflix.debrid

import com.ixlato.valflix.accounts.CodeStyle
import com.ixlato.valflix.accounts.DeviceCode
import com.ixlato.valflix.accounts.DeviceLinkable
import com.ixlato.valflix.accounts.PollResult
import com.ixlato.valflix.accounts.completeUrl
import com.ixlato.valflix.core.Http
import com.ixlato.valflix.core.objects
import com.ixlato.valflix.core.str
import com.ixlato.valflix.core.urlEncode
import com.ixlato.valflix.core.Prefs
import com.ixlato.valflix.scrape.ScrapeQuery
import com.ixlato.valflix.scrape.Source

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/** AllDebrid: device-PIN linking + cache check + magnet resolve. */
class AllDebrid(private val prefs: Prefs) : DebridService(), DeviceLinkable {
    override val id = "ad"
    override val name = "AllDebrid"
    override val short = "AD"
    private val api = "https://api.alldebrid.com/v4/"
    private val agent = "ValFlix"
    /**
     * The key is read from prefs on each access, so linking or unlinking takes effect at once, and
     * a blank value means the account is unlinked.
     */
    private val key get() = prefs.str("ad.key")
    override val linked get() = key.isNotBlank()
    override fun unlink() = prefs.remove("ad.key")
    /**
     * The extra parameter must begin with "&"; for example, url("user") yields the base plus
     * "user?agent=ValFlix&apikey=" followed by the encoded key.
     */
    private fun url(path: String, extra: String = "") = "$api$path?agent=$agent&apikey=${urlEncode(key)}$extra"

    override suspend fun startDeviceLink(): DeviceCode? {
        // PIN flow: the user enters the pin on the site while we poll pin/check with check + pin.
        val json = Http.get("${api}pin/get?agent=$agent").obj()?.optJSONObject("data") ?: return null
        val pin = json.str("pin") ?: return null
        val check = json.str("check") ?: return null
        val base = json.str("base_url") ?: "https://alldebrid.com/pin/"
        return DeviceCode(userCode = pin, verifyUrl = base, intervalSec = 5, expiresInSec = json.optInt("expires_in", 600), qrUrl = json.completeUrl(pin, "https://alldebrid.com/pin", CodeStyle.PIN)) {
            // The key is in data.apikey.
            val obj = Http.get("${api}pin/check?agent=$agent&check=$check&pin=$pin").obj()
            val data = obj?.optJSONObject("data")
            val apiKey = data?.str("apikey")
            // The result is DONE only when the PIN is activated and a key is present; saving the
            // key is what makes linked turn true.
            if (data != null && data.optBoolean("activated") && apiKey != null) { prefs.set("ad.key", apiKey); PollResult.DONE }
            else if (obj?.optString("status") == "error") PollResult.FAILED
            else PollResult.PENDING
        }
    }
    override suspend fun status(): String? {
        val u = Http.get(url("user")).obj()?.optJSONObject("data")?.optJSONObject("user") ?: return null
        // premiumUntil is in seconds, so it is multiplied by 1000 for Date; a value of 0 or less
        // leaves exp empty, and the premium suffix is dropped.
        val exp = u.optLong("premiumUntil", 0).let { if (it <= 0) "" else SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(it * 1000)) }
        return "${u.optString("username")}${if (exp.isBlank()) "" else " · Premium until $exp"}"
    }

    // Cached status via Torrentio's [AD+] badges, limited to the requested hashes.
    override suspend fun checkCached(hashes: List<String>, q: ScrapeQuery): Set<String> =
        TorrentioCacheCheck.cached("alldebrid=$key", "[AD+]", q).intersect(hashes.toSet())

    /**
     * Entries with an "e" array are folders and are walked recursively under "name/"; for example,
     * a folder "Show" holding "ep1.mkv" becomes "Show/ep1.mkv". A leaf without "l" is skipped.
     */
    private fun flatten(arr: JSONArray?, prefix: String, out: MutableList<Triple<String, Long, String>>) {
        (arr?.objects() ?: emptyList()).forEach { o ->
            val name = o.optString("n"); val kids = o.optJSONArray("e")
            if (kids != null) flatten(kids, "$prefix$name/", out) else o.str("l")?.let { out.add(Triple(prefix + name, o.optLong("s"), it)) }
        }
    }

    override suspend fun resolve(source: Source, q: ScrapeQuery): String? {
        val added = Http.get(url("magnet/upload", "&magnets[]=${urlEncode(source.magnet)}")).obj()
            ?.optJSONObject("data")?.optJSONArray("magnets")?.optJSONObject(0) ?: return null
        val mid = added.optString("id")
        if (mid.isBlank()) return null

        // Not ready means not cached; remove it rather than leave it on the account.
        if (!added.optBoolean("ready", false)) {
            Http.get(url("magnet/delete", "&id=$mid"))
            return null
        }
        try {
            val files = Http.postForm("${api}magnet/files?agent=$agent&apikey=${urlEncode(key)}", listOf("id[]" to mid))
                .obj()?.optJSONObject("data")?.optJSONArray("magnets")?.optJSONObject(0)?.optJSONArray("files")
            val flat = mutableListOf<Triple<String, Long, String>>(); flatten(files, "", flat)
            // FilePick chooses from the flattened path and size, and a null result returns null,
            // though the finally block still deletes the magnet.
            val pick = FilePick.pick(flat, { it.first }, { it.second }, q) ?: return null
            return Http.get(url("link/unlock", "&link=${urlEncode(pick.third)}")).obj()
                ?.optJSONObject("data")?.str("link")
        } finally {
            // This runs on every exit once the magnet is ready, including null returns and
            // exceptions, so the magnet is removed from the account after unlocking.
            Http.get(url("magnet/delete", "&id=$mid"))
        }
    }
}
