// Stand-in for androidx.media3.datasource.DataSource and HttpDataSource (Media3 is on Google's Maven
// only): something that opens a media URI for reading.
package androidx.media3.datasource

import java.io.IOException

interface DataSource {
    /** Opens the URI; returns the length in bytes or -1 when unknown. Fails with an IOException. */
    fun open(uri: String): Long
    fun close()

    fun interface Factory {
        fun createDataSource(): DataSource
    }
}

interface HttpDataSource : DataSource {
    /** The server answered with a status outside 2xx. */
    class InvalidResponseCodeException(val responseCode: Int, responseMessage: String) :
        IOException("Response code: $responseCode $responseMessage")
}
