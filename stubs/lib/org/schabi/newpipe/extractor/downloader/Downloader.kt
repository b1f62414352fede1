// Stand-in for org.schabi.newpipe.extractor.downloader.Downloader, Request and Response (NewPipe
// Extractor is on JitPack only): the app supplies the Downloader that runs the extractor's HTTP requests.
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    abstract fun execute(request: Request): Response
}

class Request(
    private val httpMethod: String,
    private val url: String,
    private val headers: Map<String, List<String>>,
    private val dataToSend: ByteArray?,
) {
    fun httpMethod() = httpMethod
    fun url() = url
    fun headers() = headers
    fun dataToSend() = dataToSend
}

class Response(
    private val responseCode: Int,
    private val responseMessage: String?,
    private val responseHeaders: Map<String, List<String>>,
    private val responseBody: String?,
    /** The URL that answered, after redirects. */
    latestUrl: String?,
) {
    fun responseCode() = responseCode
    fun responseMessage() = responseMessage
    fun responseBody() = responseBody ?: ""
}
