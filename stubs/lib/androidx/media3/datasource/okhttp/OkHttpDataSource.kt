// Stand-in for androidx.media3.datasource.okhttp.OkHttpDataSource (Media3 is on Google's Maven only):
// opens a media URL with a GET through the given OkHttp Call.Factory, sending the user agent and the
// default request properties as headers.
package androidx.media3.datasource.okhttp

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.HttpDataSource
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

class OkHttpDataSource private constructor(
    private val callFactory: Call.Factory,
    private val userAgent: String?,
    private val requestProperties: Map<String, String>,
) : HttpDataSource {
    private var response: Response? = null

    override fun open(uri: String): Long {
        // Only these headers go out; Media3 also sends a Range header for the requested bytes.
        val request = Request.Builder().url(uri).apply {
            requestProperties.forEach { (k, v) -> header(k, v) }
            userAgent?.let { header("User-Agent", it) }
        }.build()
        val r = callFactory.newCall(request).execute()
        response = r
        if (!r.isSuccessful) {
            close()
            throw HttpDataSource.InvalidResponseCodeException(r.code, r.message)
        }
        // The body is never read here; Media3 streams it through read().
        return r.body?.contentLength() ?: -1
    }

    override fun close() {
        response?.close()
        response = null
    }

    class Factory(private val callFactory: Call.Factory) : DataSource.Factory {
        private var userAgent: String? = null
        private var requestProperties = emptyMap<String, String>()
        fun setUserAgent(userAgent: String?) = apply { this.userAgent = userAgent }
        fun setDefaultRequestProperties(properties: Map<String, String>) = apply { requestProperties = properties.toMap() }
        override fun createDataSource() = OkHttpDataSource(callFactory, userAgent, requestProperties)
    }
}
