// Stand-in for org.schabi.newpipe.extractor.stream.StreamInfo (NewPipe Extractor is on JitPack only;
// real YouTube extraction can't be had here). getInfo asks NewPipe's Downloader for the watch URL.
// A 200 page that holds a player response (ytInitialPlayerResponse with streamingData) offers its
// formats (combined), adaptiveFormats (video-only or audio by MIME type) and hlsManifestUrl, taking only
// entries with a plain url. A page without that player data, or another status, raises ExtractionException;
// the Downloader's own exceptions (IOException, ReCaptchaException) pass through.
package org.schabi.newpipe.extractor.stream

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.exceptions.ExtractionException

class StreamInfo private constructor(
    val videoStreams: List<VideoStream>,
    val videoOnlyStreams: List<VideoStream>,
    val audioStreams: List<AudioStream>,
    /** "" when there is none. */
    val hlsUrl: String,
) {
    companion object {
        fun getInfo(service: StreamingService, url: String): StreamInfo {
            val downloader = NewPipe.downloader ?: throw ExtractionException("NewPipe.init was not called")
            val r = downloader.execute(Request("GET", url, emptyMap(), null))
            if (r.responseCode() != 200) {
                throw ExtractionException("${service.name} answered ${r.responseCode()} ${r.responseMessage() ?: ""}".trim())
            }
            val body = r.responseBody()
            val at = body.indexOf("ytInitialPlayerResponse").let { if (it < 0) -1 else body.indexOf('{', it) }
            val streaming = (if (at < 0) null
                else (JSONTokener(body.substring(at)).nextValue() as JSONObject).optJSONObject("streamingData"))
                ?: throw ExtractionException("${service.name} gave no player data for $url")
            val adaptive = streaming.optJSONArray("adaptiveFormats").objects()
            fun mime(f: JSONObject) = f.optString("mimeType").substringBefore(';').trim()
            fun video(f: JSONObject, only: Boolean) =
                VideoStream(f.getString("url"), MediaFormat.fromMimeType(mime(f)), only, f.optInt("height"))
            return StreamInfo(
                streaming.optJSONArray("formats").objects().map { video(it, false) },
                adaptive.filter { mime(it).startsWith("video/") }.map { video(it, true) },
                adaptive.filter { mime(it).startsWith("audio/") }.map {
                    AudioStream(it.getString("url"), MediaFormat.fromMimeType(mime(it)), it.optInt("averageBitrate", it.optInt("bitrate")))
                },
                streaming.optString("hlsManifestUrl"),
            )
        }

        private fun JSONArray?.objects(): List<JSONObject> =
            if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }.filter { it.has("url") }
    }
}
