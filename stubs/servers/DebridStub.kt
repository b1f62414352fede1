// Stand-in for the debrid services: Real-Debrid (api.real-debrid.com), Premiumize
// (www.premiumize.me), AllDebrid (api.alldebrid.com), TorBox (api.torbox.app) and Offcloud
// (offcloud.com). Linking by device code or key, account status, cache checks against the hashes
// stubs/data/releases.json marks cached for each, and added torrents kept in memory whose links
// resolve to the media host.
package stubs.servers

import org.json.JSONArray
import org.json.JSONObject

/** A magnet added to one account. */
internal class Torrent(val id: String, magnet: String?, private val service: String) {
    val hash = Releases.inMagnet(magnet)
    val release = Releases.byHash(hash)
    val cached get() = release != null && service in release.cached
    val files get() = release?.files.orEmpty()
    var selected = emptySet<Int>()
}

internal object RealDebridStub {
    private val conf get() = Data.accounts.getJSONObject("rd")
    /** client id issued at approval → (secret, device code still to be exchanged). */
    private val creds = HashMap<String, Pair<String, String>>()
    private val torrents = HashMap<String, Torrent>()

    private fun error(code: Int, error: String, n: Int) = Resp.json(code, JSONObject().put("error", error).put("error_code", n))

    fun api(r: Req): Resp = synchronized(this) { route(r) }

    private fun route(r: Req): Resp {
        val p = r.parts()
        if (p.take(2) == listOf("oauth", "v2")) return oauth(r, p.drop(2).joinToString("/"))
        if (!Devices.valid("rd", r.bearer)) return error(401, "bad_token", 8)
        val rest = p.drop(2)
        val t = rest.getOrNull(2)?.let { torrents[it] }
        return when {
            // premium is fixed at one year in seconds, whatever the account holds. Real-Debrid
            // reports the seconds of premium the account has left.
            rest == listOf("user") -> Resp.json(JSONObject(conf.getJSONObject("user").toString()).put("id", 1).put("points", 0).put("premium", 86400 * 365))
            rest == listOf("torrents", "addMagnet") -> Releases.inMagnet(r.f("magnet"))?.let {
                val id = Devices.newToken().take(13).uppercase()
                torrents[id] = Torrent(id, r.f("magnet"), "rd")
                Resp.json(201, JSONObject().put("id", id).put("uri", "https://api.real-debrid.com/rest/1.0/torrents/info/$id"))
            } ?: error(400, "magnet_invalid", 30)
            rest.take(2) == listOf("torrents", "info") -> t?.let { Resp.json(info(it)) } ?: error(404, "unknown_ressource", 7)
            rest.take(2) == listOf("torrents", "selectFiles") && t != null -> {
                val want = r.f("files").orEmpty()
                t.selected = if (want == "all") t.files.indices.map { it + 1 }.toSet() else want.split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
                Resp(204, ByteArray(0), "text/plain")
            }
            rest.take(2) == listOf("torrents", "delete") && t != null -> { torrents.remove(t.id); Resp(204, ByteArray(0), "text/plain") }
            rest == listOf("unrestrict", "link") -> {
                val m = Regex("real-debrid\\.com/d/([A-Z0-9]+)-(\\d+)").find(r.f("link").orEmpty())
                val f = m?.let { torrents[it.groupValues[1]]?.files?.getOrNull(it.groupValues[2].toInt() - 1) } ?: return error(503, "unavailable_file", 19)
                Resp.json(JSONObject().put("id", m.groupValues[1]).put("filename", f.base).put("filesize", f.bytes).put("link", r.f("link"))
                    .put("host", "real-debrid.com").put("streamable", 1).put("download", Media.link(f.base, f.bytes)))
            }
            else -> error(404, "unknown_ressource", 7)
        }
    }

    /** Waiting for file selection, then downloaded (with a link per chosen file) when cached, else downloading. */
    private fun info(t: Torrent): JSONObject {
        // A torrent whose release is not cached for Real-Debrid stays "downloading" at progress 0
        // however often it is polled, and it never gets links. On Real-Debrid such a torrent goes
        // on downloading and can reach "downloaded".
        val status = when { t.release == null -> "magnet_conversion"; t.selected.isEmpty() -> "waiting_files_selection"
            t.cached -> "downloaded"; else -> "downloading" }
        return JSONObject().put("id", t.id).put("hash", t.hash).put("filename", t.release?.name ?: t.hash).put("bytes", t.release?.size ?: 0)
            .put("status", status).put("progress", if (status == "downloaded") 100 else 0)
            .put("files", jsonArray(t.files.mapIndexed { i, f ->
                JSONObject().put("id", i + 1).put("path", "/" + f.path).put("bytes", f.bytes).put("selected", if (i + 1 in t.selected) 1 else 0)
            }))
            .put("links", jsonArray(if (status == "downloaded") t.selected.sorted().map { "https://real-debrid.com/d/${t.id}-$it" } else emptyList()))
    }

    private fun oauth(r: Req, path: String): Resp {
        val cid = r.q("client_id") ?: r.f("client_id")
        return when (path) {
            "device/code" -> if (cid !in Data.clientIds("rd")) error(400, "invalid_client", 9) else Devices.start("rd").let { (d, u) ->
                Resp.json(JSONObject().put("device_code", d).put("user_code", u).put("interval", Devices.interval)
                    .put("expires_in", Devices.expiresIn).put("verification_url", "https://real-debrid.com/device")
                    .put("direct_verification_url", "https://real-debrid.com/device?code=$u"))
            }
            "device/credentials" -> {
                val device = r.q("code").orEmpty()
                when (Devices.poll("rd", device).takeIf { cid in Data.clientIds("rd") }) {
                    null -> error(403, "unknown_ressource", 7)
                    false -> error(403, "authorization_pending", 0)
                    true -> {
                        val id = creds.entries.firstOrNull { it.value.second == device }?.key
                            ?: ("RDC" + Devices.newToken().take(12).uppercase()).also { creds[it] = Devices.newToken() to device }
                        Resp.json(JSONObject().put("client_id", id).put("client_secret", creds.getValue(id).first))
                    }
                }
            }
            "token" -> {
                val c = creds[cid]?.takeIf { it.first == r.f("client_secret") } ?: return error(403, "invalid_client", 9)
                val code = r.f("code").orEmpty()
                if (code != c.second && !Devices.valid("rd-refresh", code)) return error(400, "invalid_grant", 10)
                creds[cid!!] = c.first to ""
                Resp.json(JSONObject().put("access_token", Devices.issue("rd", c.second.ifEmpty { null })).put("expires_in", 3600)
                    .put("token_type", "Bearer").put("refresh_token", Devices.issue("rd-refresh")))
            }
            else -> error(404, "unknown_ressource", 7)
        }
    }
}

internal object PremiumizeStub {
    fun api(r: Req): Resp = synchronized(this) { route(r) }

    private fun route(r: Req): Resp {
        if (r.path == "/token") return token(r)
        if (!Devices.valid("pm", r.bearer ?: r.q("apikey"))) return Resp.json(401, JSONObject().put("status", "error").put("message", "Not logged in."))
        return when (r.path) {
            "/api/account/info" -> Resp.json(JSONObject().put("status", "success").put("customer_id", 1)
                .put("premium_until", Data.accounts.getJSONObject("pm").getLong("premium_until")).put("limit_used", 0.0).put("space_used", 0))
            "/api/cache/check" -> {
                val rels = r.form["items[]"].orEmpty().map { h -> Releases.byHash(h)?.takeIf { "pm" in it.cached } }
                Resp.json(JSONObject().put("status", "success").put("response", jsonArray(rels.map { it != null }))
                    .put("filename", jsonArray(rels.map { it?.name })).put("filesize", jsonArray(rels.map { it?.size })))
            }
            "/api/transfer/directdl" -> {
                val rel = Releases.byHash(Releases.inMagnet(r.f("src")))?.takeIf { "pm" in it.cached }
                    ?: return Resp.json(JSONObject().put("status", "error").put("message", "content not in cache"))
                Resp.json(JSONObject().put("status", "success").put("filename", rel.name).put("filesize", rel.size)
                    .put("content", jsonArray(rel.files.map { f ->
                        val link = Media.link(f.base, f.bytes)
                        JSONObject().put("path", "${rel.name}/${f.path}").put("size", f.bytes).put("link", link).put("stream_link", link)
                    })))
            }
            else -> Resp.json(404, JSONObject().put("status", "error").put("message", "unknown endpoint"))
        }
    }

    private fun token(r: Req): Resp {
        if (r.f("client_id") !in Data.clientIds("pm")) return Resp.json(400, JSONObject().put("error", "invalid_client"))
        if (r.f("response_type") == "device_code") return Devices.start("pm").let { (d, u) ->
            Resp.json(JSONObject().put("device_code", d).put("user_code", u).put("verification_uri", "https://www.premiumize.me/device")
                .put("expires_in", Devices.expiresIn).put("interval", Devices.interval))
        }
        if (Devices.expired(r.f("code").orEmpty())) return Resp.json(400, JSONObject().put("error", "expired_token"))
        return when (Devices.poll("pm", r.f("code").orEmpty()).takeIf { r.f("grant_type") == "device_code" }) {
            null -> Resp.json(400, JSONObject().put("error", "invalid_grant"))
            false -> Resp.json(400, JSONObject().put("error", "authorization_pending"))
            true -> Resp.json(JSONObject().put("access_token", Devices.issue("pm", r.f("code"))).put("token_type", "Bearer").put("expires_in", 315360000))
        }
    }
}

internal object AllDebridStub {
    private val magnets = HashMap<String, Torrent>()
    private var next = 1000

    private fun ok(data: JSONObject) = Resp.json(JSONObject().put("status", "success").put("data", data))
    private fun fail(code: String, message: String) = Resp.json(JSONObject().put("status", "error")
        .put("error", JSONObject().put("code", code).put("message", message)))

    fun api(r: Req): Resp = synchronized(this) { route(r) }

    private fun route(r: Req): Resp {
        if (r.q("agent").isNullOrBlank()) return fail("AUTH_MISSING_AGENT", "You must send a meaningful agent parameter")
        val path = r.path.removePrefix("/v4/")
        if (path == "pin/get") return Devices.start("ad").let { (check, pin) ->
            ok(JSONObject().put("pin", pin).put("check", check).put("expires_in", Devices.expiresIn)
                .put("user_url", "https://alldebrid.com/pin/?pin=$pin").put("base_url", "https://alldebrid.com/pin/"))
        }
        if (path == "pin/check") {
            val check = r.q("check").orEmpty()
            if (Devices.expired(check)) return fail("PIN_EXPIRED", "The pin has expired")
            return when (Devices.poll("ad", check).takeIf { Devices.userCode(check) == r.q("pin") }) {
                null -> fail("PIN_INVALID", "The pin is invalid")
                false -> ok(JSONObject().put("activated", false).put("expires_in", Devices.expiresIn))
                true -> ok(JSONObject().put("activated", true).put("apikey", Devices.issue("ad", check)))
            }
        }
        if (!Devices.valid("ad", r.q("apikey"))) return fail("AUTH_BAD_APIKEY", "The auth apikey is invalid")
        return when (path) {
            "user" -> ok(JSONObject().put("user", JSONObject(Data.accounts.getJSONObject("ad").getJSONObject("user").toString()).put("isPremium", true)))
            "magnet/upload" -> ok(JSONObject().put("magnets", jsonArray(r.query["magnets[]"].orEmpty().map { m ->
                val t = Torrent("${next++}", m, "ad").also { magnets[it.id] = it }
                if (t.hash == null) JSONObject().put("magnet", m).put("error", JSONObject().put("code", "MAGNET_INVALID_URI"))
                else JSONObject().put("magnet", m).put("hash", t.hash).put("name", t.release?.name ?: t.hash).put("size", t.release?.size ?: 0)
                    .put("ready", t.cached).put("id", t.id.toInt())
            })))
            "magnet/files" -> ok(JSONObject().put("magnets", jsonArray(r.form["id[]"].orEmpty().mapNotNull { magnets[it] }.map { t ->
                if (!t.cached) JSONObject().put("id", t.id).put("error", JSONObject().put("code", "MAGNET_NOT_READY"))
                else JSONObject().put("id", t.id).put("files", tree(t.files.mapIndexed { i, f -> f.path.split('/') to i }, t))
            })))
            "link/unlock" -> {
                val m = Regex("alldebrid\\.com/f/(\\d+)-(\\d+)").find(r.q("link").orEmpty())
                val f = m?.let { magnets[it.groupValues[1]]?.files?.getOrNull(it.groupValues[2].toInt()) } ?: return fail("LINK_DOWN", "This link is not available")
                ok(JSONObject().put("link", Media.link(f.base, f.bytes)).put("filename", f.base).put("filesize", f.bytes).put("host", "alldebrid"))
            }
            "magnet/delete" -> if (magnets.remove(r.q("id")) != null) ok(JSONObject().put("message", "Magnet was successfully deleted"))
                else fail("MAGNET_INVALID_ID", "This magnet ID does not exists or is invalid")
            else -> fail("NO_SERVER", "Unknown endpoint")
        }
    }

    /** AllDebrid's file tree: folders are {n, e}, files {n, s, l}. */
    private fun tree(items: List<Pair<List<String>, Int>>, t: Torrent): JSONArray = jsonArray(items.groupBy { it.first.first() }.map { (name, group) ->
        val leaf = group.singleOrNull()?.takeIf { it.first.size == 1 }
        if (leaf != null) JSONObject().put("n", name).put("s", t.files[leaf.second].bytes).put("l", "https://alldebrid.com/f/${t.id}-${leaf.second}")
        else JSONObject().put("n", name).put("e", tree(group.map { it.first.drop(1) to it.second }, t))
    })
}

internal object TorBoxStub {
    private val torrents = HashMap<String, Torrent>()
    private val usenet = HashMap<String, Torrent>()
    private var next = 5000

    private fun ok(data: Any?, detail: String = "ok") = Resp.json(JSONObject().put("success", true).put("detail", detail).put("data", data ?: JSONObject.NULL))
    private fun fail(code: Int, error: String, detail: String) =
        Resp.json(code, JSONObject().put("success", false).put("error", error).put("detail", detail).put("data", JSONObject.NULL))
    private fun files(t: Torrent) = jsonArray(if (!t.cached) emptyList() else t.files.mapIndexed { i, f ->
        JSONObject().put("id", i).put("name", "${t.release!!.name}/${f.path}").put("short_name", f.base).put("size", f.bytes)
    })
    private fun entry(t: Torrent) = JSONObject().put("id", t.id.toInt()).put("hash", t.hash).put("name", t.release?.name).put("size", t.release?.size ?: 0)
        .put("download_finished", t.cached).put("cached", t.cached).put("progress", if (t.cached) 1.0 else 0.0).put("files", files(t))
    private fun usenetRelease(link: String?) = Releases.all.firstOrNull { ScraperStubs.nzbLink(it) == link?.trim() }

    fun api(r: Req): Resp = synchronized(this) { route(r) }

    private fun route(r: Req): Resp {
        val path = r.path.removePrefix("/v1/api/")
        if (path == "user/auth/device/start") return Devices.start("tb").let { (d, u) ->
            ok(JSONObject().put("device_code", d).put("code", u).put("verification_url", "https://tor.box/link")
                .put("friendly_verification_url", "https://tor.box/link?code=$u").put("interval", Devices.interval))
        }
        if (path == "user/auth/device/token" && Devices.expired(r.json.optString("device_code"))) return fail(400, "DEVICE_CODE_EXPIRED", "The device code has expired.")
        if (path == "user/auth/device/token") return when (Devices.poll("tb", r.json.optString("device_code"))) {
            null -> fail(400, "DEVICE_CODE_INVALID", "The device code is invalid.")
            false -> fail(400, "AUTHORIZATION_PENDING", "Waiting for the user to authorize.")
            true -> ok(JSONObject().put("access_token", Devices.issue("tb", r.json.optString("device_code"))).put("token_type", "Bearer"))
        }
        if (!Devices.valid("tb", r.bearer)) return fail(401, "BAD_TOKEN", "Invalid API key.")
        return when (path) {
            "user/me" -> ok(Data.accounts.getJSONObject("tb").getJSONObject("user"), "User found.")
            "torrents/checkcached" -> ok(jsonArray(r.json.optJSONArray("hashes").strings().mapNotNull { Releases.byHash(it) }.filter { "tb" in it.cached }
                .map { JSONObject().put("hash", it.hash).put("name", it.name).put("size", it.size) }))
            "torrents/createtorrent" -> Torrent("${next++}", r.f("magnet"), "tb").takeIf { it.hash != null }?.let { t ->
                torrents[t.id] = t
                ok(JSONObject().put("torrent_id", t.id.toInt()).put("hash", t.hash).put("name", t.release?.name), "Torrent added.")
            } ?: fail(400, "INVALID_OPTION", "The magnet is invalid.")
            "torrents/mylist" -> torrents[r.q("id")]?.let { ok(entry(it)) } ?: fail(404, "ITEM_NOT_FOUND", "No torrent with that id.")
            "torrents/requestdl", "usenet/requestdl" -> {
                if (!Devices.valid("tb", r.q("token"))) return fail(401, "BAD_TOKEN", "Invalid API key.")
                val t = if (path.startsWith("usenet")) usenet[r.q("usenet_id")] else torrents[r.q("torrent_id")]
                val f = t?.takeIf { it.cached }?.files?.getOrNull(r.q("file_id")?.toIntOrNull() ?: -1) ?: return fail(404, "ITEM_NOT_FOUND", "No such file.")
                ok(Media.link(f.base, f.bytes))
            }
            "usenet/checkcached" -> {
                val want = r.json.optJSONArray("hashes").strings().toSet()
                ok(jsonArray(Releases.all.filter { "tb" in it.cached && Releases.md5(ScraperStubs.nzbLink(it)) in want }.map {
                    JSONObject().put("hash", Releases.md5(ScraperStubs.nzbLink(it))).put("name", it.name).put("size", it.size)
                }))
            }
            "usenet/createusenetdownload" -> usenetRelease(r.f("link"))?.let { rel ->
                val t = Torrent("${next++}", "magnet:?xt=urn:btih:${rel.hash}", "tb").also { usenet[it.id] = it }
                ok(JSONObject().put("usenetdownload_id", t.id.toInt()).put("hash", Releases.md5(r.f("link")!!)), "Usenet download added.")
            } ?: fail(400, "INVALID_OPTION", "The NZB link could not be read.")
            "usenet/mylist" -> usenet[r.q("id")]?.let { ok(entry(it)) } ?: fail(404, "ITEM_NOT_FOUND", "No download with that id.")
            else -> fail(404, "ENDPOINT_NOT_FOUND", "Unknown endpoint.")
        }
    }
}

internal object OffcloudStub {
    private val requests = HashMap<String, Torrent>()

    fun api(r: Req): Resp = synchronized(this) { route(r) }

    private fun route(r: Req): Resp {
        if (r.path == "/oauth/token" && Devices.expired(r.json.optString("device_code"))) return Resp.json(400, JSONObject().put("error", "expired_token"))
        when (r.path) {
            "/oauth/device/code" -> return Devices.start("oc").let { (d, u) ->
                Resp.json(JSONObject().put("device_code", d).put("user_code", u).put("verification_uri", "https://offcloud.com/activate")
                    .put("verification_uri_complete", "https://offcloud.com/activate?code=$u").put("expires_in", Devices.expiresIn)
                    .put("interval", Devices.interval))
            }
            "/oauth/token" -> return when (Devices.poll("oc", r.json.optString("device_code"))) {
                null -> Resp.json(400, JSONObject().put("error", "invalid_grant"))
                false -> Resp.json(400, JSONObject().put("error", "authorization_pending"))
                true -> Resp.json(JSONObject().put("access_token", Devices.issue("oc", r.json.optString("device_code"))).put("token_type", "Bearer"))
            }
        }
        if (!Devices.valid("oc", r.bearer ?: r.q("key"))) return Resp.json(401, JSONObject().put("error", "User not authorized"))
        val p = r.parts()
        return when {
            r.path == "/api/cache" -> Resp.json(JSONObject().put("cachedItems", jsonArray(r.json.optJSONArray("hashes").strings()
                .filter { h -> Releases.byHash(h)?.let { "oc" in it.cached } == true })))
            r.path == "/api/cloud" -> {
                val t = Torrent(Devices.newToken().take(24), r.json.optString("url"), "oc").also { requests[it.id] = it }
                val main = t.release?.videos?.maxByOrNull { it.bytes }
                Resp.json(JSONObject().put("requestId", t.id).put("fileName", t.release?.name ?: t.hash).put("site", "BitTorrent")
                    .put("originalLink", r.json.optString("url")).put("status", if (t.cached) "downloaded" else "created")
                    .apply { if (t.cached && main != null) put("url", Media.link(main.base, main.bytes)) })
            }
            p.take(3) == listOf("api", "cloud", "explore") && p.size == 4 -> requests[p[3]]?.takeIf { it.cached }
                ?.let { t -> Resp.json(jsonArray(t.files.map { Media.link(it.base, it.bytes) })) }
                ?: Resp.json(JSONObject().put("error", "Bad archive"))
            else -> Resp.notFound()
        }
    }
}
