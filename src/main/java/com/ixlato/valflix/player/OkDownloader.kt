/*
 * Adapts NewPipe extractor downloads onto OkHttp using the shared Http.client. Each extractor
 * Request becomes an OkHttp request, and the reply is read fully into an extractor Response.
 */
package com.ixlato.valflix.player

import com.ixlato.valflix.core.Http
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException

/**
 * NewPipeExtractor için indirici: tüm HTTP'yi mevcut Http.client üzerinden
 * yapar; 429 yanıtında ReCaptchaException fırlatır.
 */
internal object OkDownloader : Downloader() {

    const val UA = "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0"

    override fun execute(request: Request): Response {
        val method = request.httpMethod()
        // A POST or PUT with no data gets an empty body, because OkHttp requires a body for those
        // methods; other methods send none.
        val body = request.dataToSend()?.toRequestBody()
            ?: if (method == "POST" || method == "PUT") ByteArray(0).toRequestBody() else null
        val builder = okhttp3.Request.Builder().url(request.url())
            .method(method, body).header("User-Agent", UA)
        // Extractor headers replace any same-named default, including User-Agent, and keep every
        // value of multi-valued headers.
        request.headers().forEach { (k, vs) ->
            builder.removeHeader(k); vs.forEach { builder.addHeader(k, it) }
        }
        Http.client.newCall(builder.build()).execute().use { r ->
            if (r.code == 429) throw ReCaptchaException("YouTube rate limit", request.url())
            // r.request is the last request OkHttp sent, so the reported URL reflects any
            // redirects followed.
            return Response(r.code, r.message, r.headers.toMultimap(),
                r.body?.string(), r.request.url.toString())
        }
    }
}
