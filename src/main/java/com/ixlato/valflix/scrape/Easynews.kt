/*
 * Reads Easynews credentials and an on/off toggle from Prefs, runs a video search with Basic auth,
 * and turns each usable result row into a Hit. resolve later turns a Hit url into the final
 * streamable address. test checks candidate credentials by running search with them before signIn
 * stores them.
 */
package com.ixlato.valflix.scrape

import android.util.Base64
import com.ixlato.valflix.core.Http
import com.ixlato.valflix.core.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

/**
 * Easynews web source: queries Easynews's Solr search with Basic auth and
 * builds /dl/ urls from the farm/port/hash of each result. Skips non-video and
 * virus-flagged rows, and rows whose field "14" starts with a seconds value or
 * with 0–5 minutes.
 */
class Easynews(private val prefs: Prefs) {

    /**
     * sizeGb and width are 0 when the row lacks rawSize or width, or rawSize is not positive.
     */
    data class Hit(val name: String, val url: String, val sizeGb: Double, val width: Int)

    private val videoExt =
        "m4v,3gp,ts,mov,divx,xvid,vob,wmv,asf,m2v,avi,mpg,mpeg,mp4,mkv,mk3d,avc,m2ts,mts,webm,flv,ogv"

    val user get() = prefs.str("easynews.user")
    private val pass get() = prefs.str("easynews.pass")
    val configured get() = user.isNotBlank() && pass.isNotBlank()
    var enabled: Boolean
        get() = prefs.bool("scraper.easynews.on", true)
        set(v) = prefs.set("scraper.easynews.on", v)
    val active get() = configured && enabled

    /**
     * The defaults re-read the stored credentials on each call, so a signIn takes effect
     * immediately.
     */
    fun authHeader(u: String = user, p: String = pass): String =
        "Basic " + Base64.encodeToString(
            "$u:$p".toByteArray(), Base64.NO_WRAP,
        )

    /**
     * Only the username is trimmed; the password is stored exactly as typed.
     */
    fun signIn(u: String, p: String) {
        prefs.set("easynews.user", u.trim())
        prefs.set("easynews.pass", p)
    }

    fun signOut() {
        prefs.remove("easynews.user", "easynews.pass")
    }

    /**
     * Only a null search result counts as rejection, so a successful response with zero hits is
     * accepted.
     */
    suspend fun test(u: String, p: String): String? =
        if (search("test", 15, u, p) == null) "Easynews didn't accept that username and password." else null

    /** null if the request failed or the response wasn't a JSON object. */
    suspend fun search(query: String, timeout: Int, u: String = user, p: String = pass): List<Hit>? {
        val body = listOf(
            "st" to "adv", "sb" to "1", "fex" to videoExt, "fty[]" to "VIDEO", "spamf" to "1",
            "u" to "1", "gx" to "1", "pno" to "1", "sS" to "3", "s1" to "relevance",
            "s1d" to "-", "pby" to "250", "safeO" to "1", "gps" to query,
        ).joinToString("&") { (k, v) -> NameSearch.enc(k) + "=" + NameSearch.enc(v) }
        val res = Http.get(
            "https://members.easynews.com/2.0/search/solr-search/advanced?$body",
            mapOf("Authorization" to authHeader(u, p)), timeout,
        )
        if (!res.ok) return null
        val j = res.obj() ?: return null
        val farm = j.optString("dlFarm")
        val port = j.optString("dlPort")
        // A missing data array gives an empty list rather than null, so it does not count as a
        // failure.
        val data: JSONArray = j.optJSONArray("data") ?: return emptyList()

        val out = mutableListOf<Hit>()
        for (i in 0 until data.length()) {
            val row = data.optJSONObject(i) ?: continue
            // Rows with no type key are kept; only an explicit non-VIDEO type, compared
            // case-insensitively, is dropped.
            if (row.has("type") && !row.optString("type").equals("VIDEO", true)) continue
            if (row.optBoolean("virus", false)) continue
            val hash = row.optString("0")
            if (hash.isBlank()) continue
            val fname = row.optString("10")
            if (fname.isBlank()) continue
            val ext = row.optString("11")
            val runtime = row.optString("14")
            // For example "45s" and "3m" are skipped, while "6m" and "1h 5m" are kept.
            if (Regex("^\\d+s").containsMatchIn(runtime) || Regex("^[0-5]m").containsMatchIn(runtime)) continue
            // The extension is appended to both the hash and the file name. Splitting the leading
            // slash gives an empty first segment, so the joined path still starts with "/", and
            // each segment's "+" becomes "%20".
            val path = "/$farm/$port/$hash$ext/$fname$ext".split('/')
                .joinToString("/") { seg -> NameSearch.enc(seg).replace("+", "%20") }
            out.add(Hit(
                name = fname + ext,
                url = "https://members.easynews.com/dl$path",
                sizeGb = row.optDouble("rawSize", 0.0).takeIf { s -> s > 0 }?.let { s -> s / 1073741824.0 } ?: 0.0,
                width = row.optInt("width", 0),
            ))
        }
        return out
    }

    /** Follow the redirect to the resolved file URL a player can stream directly. */
    suspend fun resolve(url: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(url)
                .header("Authorization", authHeader())
                .header("User-Agent", NameSearch.BROWSER_UA)
                .get().build()
            // After OkHttp follows redirects, it.request is the last request made, so its url is
            // the resolved address. A non-2xx response or any thrown exception gives null.
            Http.client.newCall(req).execute().use { if (it.isSuccessful) it.request.url.toString() else null }
        }.getOrNull()
    }

    /**
     * The thresholds are strict, so a width of exactly 1920 maps to "1080p" and exactly 1280 to
     * "720p".
     */
    fun qualityFromWidth(width: Int) = when {
        width > 1920 -> "4K"
        width > 1280 -> "1080p"
        width > 720 -> "720p"
        else -> "SD"
    }
}
