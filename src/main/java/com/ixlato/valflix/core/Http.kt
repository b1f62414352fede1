/*
 * Wraps OkHttp in suspend helpers for GET, form POST, JSON POST and DELETE, each of which builds a
 * request through the shared call and gets back an HttpResult. Work moves to Dispatchers.IO inside
 * call, so callers can use these from any coroutine. Non-2xx answers come back as results with
 * their code; only failures before any answer become code -1.
 */
package com.ixlato.valflix.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** A finished HTTP call. code is -1 when the call failed before any answer (bad URL, IO error, timeout). */
class HttpResult(val code: Int, val body: String) {
    val ok: Boolean get() = code in 200..299
    /**
     * Parses the body on each call; an empty body (as after a failure) or text that isn't a JSON
     * object gives null.
     */
    fun obj(): JSONObject? = runCatching { JSONObject(body) }.getOrNull()
    fun arr(): JSONArray? = runCatching { JSONArray(body) }.getOrNull()
}

/** The app's one HTTP client. Calls run on Dispatchers.IO and never throw. */
object Http {
    /**
     * One shared client with a 15 s connect and 20 s read timeout; call uses it unchanged whenever
     * the requested timeout is 20.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * timeout feeds timeoutSec, which feeds readTimeoutSec, so setting any one of them sets the
     * read timeout: get(url, timeout = 60) reads for up to 60 s.
     */
    suspend fun get(url: String, headers: Map<String, String> = emptyMap(),
                    timeout: Int = 20, timeoutSec: Int = timeout, readTimeoutSec: Int = timeoutSec): HttpResult =
        call(url, headers, readTimeoutSec) { get() }

    suspend fun postForm(url: String, form: List<Pair<String, String>>, headers: Map<String, String> = emptyMap(),
                         timeout: Int = 20, timeoutSec: Int = timeout): HttpResult =
        call(url, headers, timeoutSec) { post(FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()) }

    suspend fun postJson(url: String, json: String, headers: Map<String, String> = emptyMap(),
                         timeout: Int = 20, timeoutSec: Int = timeout): HttpResult =
        call(url, headers, timeoutSec) { post(json.toRequestBody(JSON)) }

    suspend fun delete(url: String, headers: Map<String, String> = emptyMap(), timeout: Int = 20): HttpResult =
        call(url, headers, timeout) { delete() }

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private suspend fun call(url: String, headers: Map<String, String>, timeoutSec: Int,
                             method: Request.Builder.() -> Request.Builder): HttpResult = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.method().build()
            // Any timeout other than 20 derives a client with that read timeout and an overall
            // call cap 5 s longer, e.g. 60 gives a 65 s call timeout.
            val c = if (timeoutSec == 20) client else client.newBuilder().readTimeout(timeoutSec.toLong(), TimeUnit.SECONDS)
                .callTimeout(timeoutSec.toLong() + 5, TimeUnit.SECONDS).build()
            // use closes the response after reading; a missing body becomes an empty string.
            c.newCall(req).execute().use { HttpResult(it.code, it.body?.string() ?: "") }
        } catch (e: Exception) {
            HttpResult(-1, "")
        }
    }
}
