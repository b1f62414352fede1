// Stand-in for every server ValFlix calls (TMDB, Trakt, Simkl, MDBList, the debrid services, the
// scrapers, Easynews, a Newznab indexer, YouTube, the update feed). One HTTPS server on
// 127.0.0.1:443 answers them all, routed by the Host header; stubs/hosts points their names here.
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors

object StubServers {
    /** Every host name the app calls, with the service answering it. stubs/hosts lists the same names. */
    private val routes: Map<String, (Req) -> Resp> = buildMap {
        put("api.themoviedb.org", TmdbStub::api)
        put("image.tmdb.org", TmdbStub::image)
        put("www.youtube.com", TmdbStub::youtube)
        put("api.trakt.tv", TraktStub::api)
        put("auth.trakt.tv", TraktStub::auth)
        put("api.simkl.com", SimklStub::api)
        put("api.mdblist.com", MdbListStub::api)
        put("api.real-debrid.com", RealDebridStub::api)
        put("www.premiumize.me", PremiumizeStub::api)
        put("api.alldebrid.com", AllDebridStub::api)
        put("api.torbox.app", TorBoxStub::api)
        put("offcloud.com", OffcloudStub::api)
        put(Media.HOST, Media::serve)
        put("updates.valflix.example", ::updates)
        ScraperStubs.stremio.keys.forEach { put(it, ScraperStubs::stremio) }
        listOf("zilean.stremio.ru", "zileanfortheweebs.midnightignite.me").forEach { put(it, ScraperStubs::zilean) }
        listOf("stremthru.stremio.ru", "stremthru.13377001.xyz", "stremthrufortheweebs.midnightignite.me")
            .forEach { put(it, ScraperStubs::torz) }
        put("nyaa.si", ScraperStubs::nyaa)
        put("feed.animetosho.net", ScraperStubs::animeTosho)
        put("apibay.org", ScraperStubs::apibay)
        put("www.torrentdownloads.pro", ScraperStubs::torrentDownloads)
        put("www.torrentdownload.info", ScraperStubs::torrentDownloadInfo)
        put("members.easynews.com", ScraperStubs::easynews)
        put("indexer.stub.example", ScraperStubs::newznab)
    }

    /**
     * Starts the server once per JVM (the flag is a system property, so a second Robolectric
     * sandbox finds it too) and writes the trust store named by javax.net.ssl.trustStore.
     */
    fun start() {
        synchronized(System.getProperties()) { if (System.getProperty("stubs.servers.started") == null) serve() }
    }

    private fun serve() {
        // Another JVM's stand-ins may hold the port (tests run side by side): wait for it, up to five minutes.
        val server = (1..300).firstNotNullOfOrNull {
            try { HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64) } catch (e: BindException) { Thread.sleep(1000); null }
        } ?: throw BindException("127.0.0.1:443 stayed in use (stand-in servers of another JVM?)")
        val held = HeldCertificate.Builder().commonName("ValFlix stand-in servers")
            .apply { routes.keys.forEach { addSubjectAlternativeName(it) } }.build()
        val storePath = System.getProperty("javax.net.ssl.trustStore") ?: File.createTempFile("stub-truststore", ".p12").path
            .also { System.setProperty("javax.net.ssl.trustStore", it); System.setProperty("javax.net.ssl.trustStorePassword", "changeit") }
        File(storePath).absoluteFile.parentFile.mkdirs()
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("valflix-stub", held.certificate)
            File(storePath).outputStream().use { store(it, "changeit".toCharArray()) }
        }
        server.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(held).build().sslContext())
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.createContext("/") { handle(it) }
        // Started from a daemon thread, whose daemon flag the dispatcher thread inherits: the server never keeps the JVM alive.
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
        System.setProperty("stubs.servers.started", "127.0.0.1:443")
    }

    private fun handle(ex: HttpExchange) { try {
        val req = Req(ex)
        val resp = try {
            routes[req.host]?.invoke(req) ?: Resp.json(421, JSONObject().put("error", "no stand-in for ${req.host}"))
        } catch (e: Exception) {
            Resp.json(500, JSONObject().put("error", e.toString()))
        }
        resp.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", resp.type)
        val body = if (req.method == "HEAD") ByteArray(0) else resp.body
        ex.sendResponseHeaders(resp.code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    } finally {
        ex.close()
    } }
}

/** One request as the services read it. */
internal class Req(ex: HttpExchange) {
    val host: String = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.rawPath
    val query: Map<String, List<String>> = params(ex.requestURI.rawQuery)
    private val headers = ex.requestHeaders
    val body: String = ex.requestBody.readBytes().toString(Charsets.UTF_8)
    val form: Map<String, List<String>> by lazy { params(body) }
    val json: JSONObject by lazy { runCatching { JSONObject(body) }.getOrDefault(JSONObject()) }

    /** Path segments after the given prefix, decoded. */
    fun parts(prefix: String = ""): List<String> =
        path.removePrefix(prefix).split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
    fun q(name: String): String? = query[name]?.firstOrNull()
    fun f(name: String): String? = form[name]?.firstOrNull()
    fun header(name: String): String? = headers.getFirst(name)
    val bearer: String? get() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
    val basicUser: Pair<String, String>? get() = header("Authorization")?.takeIf { it.startsWith("Basic ") }?.let {
        String(Base64.getDecoder().decode(it.removePrefix("Basic ").trim())).split(':', limit = 2)
            .let { p -> p[0] to p.getOrElse(1) { "" } }
    }

    private fun params(raw: String?): Map<String, List<String>> =
        (raw ?: "").split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }.groupBy({ it.first }, { it.second })
}

internal class Resp(val code: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(code: Int, o: Any): Resp = Resp(code, o.toString().toByteArray(), "application/json; charset=utf-8")
        fun json(o: Any): Resp = json(200, o)
        fun text(code: Int, s: String, type: String) = Resp(code, s.toByteArray(), "$type; charset=utf-8")
        fun redirect(to: String) = Resp(302, ByteArray(0), "text/plain", mapOf("Location" to to))
        fun notFound() = json(404, JSONObject().put("error", "not found"))
    }
}

/** The files in stubs/data (next to the hosts file the JVM resolves through). */
internal object Data {
    private val dir: File = System.getProperty("jdk.net.hosts.file")?.let { File(it).absoluteFile.parentFile.resolve("data") }
        ?.takeIf { it.isDirectory } ?: File("stubs/data")
    fun obj(name: String) = JSONObject(dir.resolve(name).readText())
    fun arr(name: String) = JSONArray(dir.resolve(name).readText())
    val accounts: JSONObject by lazy { obj("accounts.json") }
    fun keys(service: String): List<String> = accounts.optJSONObject(service)?.optJSONArray("keys").strings()
    fun clientIds(service: String): List<String> = accounts.optJSONObject(service)?.optJSONArray("client_ids").strings()
}

/** Device-code sign-in shared by every service: a code is approved at its second poll. */
internal object Devices {
    private class Pending(val service: String, val userCode: String) { var polls = 0; val until = System.currentTimeMillis() + Devices.expiresIn * 1000L }
    private val pending = HashMap<String, Pending>()
    private val tokens = HashMap<String, String>()
    val interval: Int get() = Data.accounts.getJSONObject("device").optInt("interval", 5)
    val expiresIn: Int get() = Data.accounts.getJSONObject("device").optInt("expires_in", 600)

    /** A new device code and its user code. */
    @Synchronized fun start(service: String): Pair<String, String> {
        val device = newToken()
        val user = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        pending[device] = Pending(service, user)
        return device to user
    }
    fun userCode(device: String): String? = pending[device]?.userCode
    fun deviceOf(service: String, userCode: String): String? =
        synchronized(this) { pending.entries.firstOrNull { it.value.service == service && it.value.userCode == userCode }?.key }

    /** null for an unknown or expired code, false while pending, true once approved. */
    @Synchronized fun poll(service: String, device: String): Boolean? {
        val p = pending[device]?.takeIf { it.service == service && !expired(device) } ?: return null
        return ++p.polls >= 2
    }

    /** True for a code whose expires_in (as given at its start) has passed. */
    @Synchronized fun expired(device: String): Boolean = pending[device]?.let { System.currentTimeMillis() >= it.until } == true

    /** Issues a token for the service (removing the device code when given). */
    @Synchronized fun issue(service: String, device: String? = null): String {
        device?.let { pending.remove(it) }
        return newToken().also { tokens[it] = service }
    }
    @Synchronized fun valid(service: String, token: String?): Boolean =
        token != null && (tokens[token] == service || token in Data.keys(service))

    fun newToken() = UUID.randomUUID().toString().replace("-", "")
}

/** Download links of the debrid services and Easynews, and the trailer streams of the YouTube stand-in, all point here. */
internal object Media {
    const val HOST = "media.stub.example"
    private val files = HashMap<String, Pair<String, Long>>()

    @Synchronized fun link(name: String, size: Long): String {
        val id = Devices.newToken().take(16)
        files[id] = name.substringAfterLast('/') to size
        return "https://$HOST/$id/" + URLEncoder.encode(name.substringAfterLast('/'), "UTF-8").replace("+", "%20")
    }

    /** A stream of the catalog video [key], as the YouTube stand-in's watch page lists it. */
    fun trailer(key: String, file: String) = "https://$HOST/trailer/$key/$file"

    fun serve(r: Req): Resp {
        val parts = r.parts()
        val name = if (parts.size == 3 && parts[0] == "trailer" && Catalog.byVideo(parts[1]) != null) parts[2]
            else synchronized(this) { files[parts.firstOrNull()] }?.first ?: return Resp.notFound()
        // A few KB stand in for the file; the bytes follow from its name.
        val seed = name.hashCode()
        val bytes = ByteArray(4096) { (seed + it * 31).toByte() }
        return Resp(200, bytes, if (name.endsWith(".mkv")) "video/x-matroska" else "video/mp4")
    }
}

/**
 * A release published in memory on top of stubs/data/updates.json (by a test, or StartApp's -Dupdate=VERSION).
 * It is kept in a system property, so every Robolectric class loader of this JVM sees the same one; reset it after.
 */
object UpdateFeed {
    private const val KEY = "stubs.update.published"
    fun publish(version: String, notes: String) {
        System.setProperty(KEY, JSONObject().put("version", version).put("notes", notes)
            .put("url", "https://updates.valflix.example/valflix-$version.apk").toString())
    }
    fun reset() { System.clearProperty(KEY) }
    internal fun published(): JSONObject? = System.getProperty(KEY)?.let { JSONObject(it) }
}

/** The update feed: latest.json is the newest release in stubs/data/updates.json (or UpdateFeed's); each release's apk answers too. */
internal fun updates(r: Req): Resp {
    val releases = Data.arr("updates.json").objs() + listOfNotNull(UpdateFeed.published())
    if (r.path == "/latest.json") return Resp.json(releases.maxByOrNull { v ->
        v.getString("version").split('.').plus(List(4) { "0" }).take(4).fold(0L) { acc, n -> acc * 1000 + (n.toIntOrNull() ?: 0) }
    } ?: JSONObject())
    return if (releases.any { it.getString("url").endsWith(r.path) }) Resp(200, ByteArray(2048) { it.toByte() }, "application/vnd.android.package-archive")
    else Resp.notFound()
}

internal fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }
internal fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
internal fun jsonArray(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it) } }
internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
