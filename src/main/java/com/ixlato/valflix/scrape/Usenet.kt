package com.ixlato.valflix.scrape

import com.ixlato.valflix.core.Http
import com.ixlato.valflix.core.HttpResult
import com.ixlato.valflix.core.Prefs
import com.ixlato.valflix.core.objects
import com.ixlato.valflix.core.str
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Searches Usenet indexers for releases.
 *
 * An indexer is reached with the plain Newznab protocol: GET {url}/api with
 * t=search and an API key, which returns JSON. Each indexer lives in one of a
 * few numbered slots in prefs.
 */
class Usenet(private val prefs: Prefs) {

    companion object {
        /** We hold this many indexer slots. */
        const val SLOTS = 3
    }

    var enabled: Boolean
        get() = prefs.bool("nzb.on", true)
        set(v) {
            prefs.set("nzb.on", v)
        }

    /** One indexer, read from prefs. */
    fun indexer(slot: Int): NzbIndexer = NzbIndexer(
        slot = slot,
        name = prefs.str("nzb$slot.label").ifBlank { "Indexer $slot" },
        url = prefs.str("nzb$slot.url"),
        key = prefs.str("nzb$slot.key"),
        on = prefs.bool("nzb$slot.on", true),
    )

    /**
     * Slots are numbered from 1 to SLOTS inclusive.
     */
    fun indexers(): List<NzbIndexer> = (1..SLOTS).map { indexer(it) }

    /** The indexers we'd actually search: configured and switched on. */
    fun active(): List<NzbIndexer> =
        if (!enabled) emptyList() else indexers().filter { it.configured && it.on }

    fun save(slot: Int, label: String, url: String, key: String) {
        prefs.set("nzb$slot.label", label.trim())
        // A trailing "/" is dropped before "/api", so "host/api/" is stored as "host"; search and
        // test append "/api" themselves.
        prefs.set("nzb$slot.url", url.trim().removeSuffix("/").removeSuffix("/api"))
        prefs.set("nzb$slot.key", key.trim())
        // Saving a slot always switches it back on.
        prefs.set("nzb$slot.on", true)
    }

    fun setOn(slot: Int, on: Boolean) = prefs.set("nzb$slot.on", on)

    fun remove(slot: Int) = prefs.remove("nzb$slot.label", "nzb$slot.url", "nzb$slot.key", "nzb$slot.on")

    /**
     * Test an indexer by asking for its caps. Returns a message describing the
     * problem, or null when the indexer looks fine.
     */
    suspend fun test(url: String, key: String): String? {
        val u = url.trim().removeSuffix("/").removeSuffix("/api")
        val r = Http.get("$u/api?t=caps&apikey=${NameSearch.enc(key.trim())}&o=json", timeout = 15)
        return when {
            !u.startsWith("http") -> "Enter the indexer's address, starting with https://"
            !r.ok -> "The indexer didn't answer (error ${r.code})."
            r.body.contains("error", true) && r.body.contains("api", true) ->
                if (r.obj()?.has("error") == true) "The indexer didn't accept that API key." else null
            else -> null
        }
    }

    /**
     * Search one indexer for a movie and return the releases it lists, from
     * cat=2000,5000.
     *
     * Newznab JSON leans on a quirk: `item` may be one object rather than a
     * list. We handle both.
     */
    suspend fun search(ix: NzbIndexer, query: String, timeout: Int): List<NzbHit> {
        val r = Http.get(
            "${ix.url}/api?t=search&apikey=${NameSearch.enc(ix.key)}&q=${NameSearch.enc(query)}" +
                "&o=json&limit=100&cat=2000,5000",
            timeout = timeout,
        )
        // A failed request or unreadable body yields an empty list, the same as no results.
        if (!r.ok) return emptyList()
        val obj = r.obj() ?: return emptyList()
        // The channel may sit at the top level or under "rss".
        val channel = obj.optJSONObject("channel") ?: obj.optJSONObject("rss")?.optJSONObject("channel")
            ?: return emptyList()

        val items = channel.opt("item").let {
            when (it) {
                is JSONArray -> objects(it)
                is JSONObject -> listOf(it)
                else -> emptyList()
            }
        }
        val hits = items.mapNotNull { item ->
            // Newznab carries the size and other details as attributes.
            val attr = mutableMapOf<String, String>()
            val attrs = (item.opt("newznab:attr") ?: item.opt("attr")).let {
                when (it) {
                    is JSONArray -> objects(it)
                    is JSONObject -> listOf(it)
                    else -> emptyList()
                }
            }
            for (a in attrs) {
                // An attribute's fields may be nested under "@attributes" or sit directly on the
                // object; both are read.
                val o = a.optJSONObject("@attributes") ?: a
                // An attribute with no name is skipped, and one with no value is stored as "".
                val name = str(o, "@name") ?: str(o, "name") ?: continue
                attr[name] = str(o, "@value") ?: str(o, "value") ?: ""
            }
            val enc = item.opt("enclosure").let {
                when (it) {
                    is JSONObject -> it
                    is JSONArray -> it.optJSONObject(0)
                    else -> null
                }
            }?.let { it.optJSONObject("@attributes") ?: it }
            // "link" wins over the enclosure URL; an item with neither is dropped, as is one with
            // no title.
            val url = str(item, "link")
                ?: enc?.let { str(it, "@url") }
                ?: enc?.let { str(it, "url") }
                ?: return@mapNotNull null
            val title = str(item, "title") ?: return@mapNotNull null
            // The "size" attribute is preferred over the enclosure length.
            val sizeBytes = (attr["size"] ?: enc?.let { str(it, "@length") } ?: enc?.let { str(it, "length") })
                ?.toDoubleOrNull() ?: 0.0
            // Bytes divided by 2^30, so 1610612736 bytes gives 1.5; a missing, unparsable or
            // non-positive size gives 0.0.
            NzbHit(title, url, if (sizeBytes > 0) sizeBytes / (1024.0 * 1024 * 1024) else 0.0, ix.name)
        }
        return hits
    }
}

/** MD5 of the trimmed string, in lower-case hex. */
fun md5(s: String): String =
    MessageDigest.getInstance("MD5").digest(s.trim().toByteArray())
        .joinToString("") { "%02x".format(it) }
