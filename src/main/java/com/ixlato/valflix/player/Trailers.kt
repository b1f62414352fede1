/*
 * Turns a YouTube video key into direct stream URLs and opens PlayerActivity with them. play tries
 * each key in order and stops at the first one that resolve turns into a TrailerStream. resolve
 * sets up the extractor once, then prefers a separate MP4 video and M4A audio pair, then a
 * combined progressive stream, then the HLS manifest. Failures are stored in lastError instead of
 * being thrown, so callers only get null or false and read the reason afterwards.
 */
package com.ixlato.valflix.player

import android.content.Context
import android.content.Intent
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo

/**
 * In-app YouTube trailer playback via NewPipeExtractor. The extracted URLs are
 * handed to the app's own player.
 */
object Trailers {
    /**
     * Double-checked flag: volatile so a thread that skips the lock still sees the true written
     * inside it.
     */
    @Volatile private var ready = false

    // The last play attempt's failure, readable by the UI.
    @Volatile
    var lastError: String? = null
        private set

    private fun init() {
        if (ready) return
        synchronized(this) {
            if (ready) return
            NewPipe.init(OkDownloader)
            ready = true
        }
    }

    suspend fun resolve(youtubeKey: String): TrailerStream? = withContext(Dispatchers.IO) {
        try {
            init()
            val info = StreamInfo.getInfo(
                ServiceList.YouTube,
                "https://www.youtube.com/watch?v=$youtubeKey",
            )
            // Separate video and audio streams: best of each, played as one source.
            // Cap at 1080p.
            val video = info.videoOnlyStreams
                .filter {
                    // The 1..1080 range drops streams reporting height 0 or less and anything
                    // above 1080, so a 1440 stream is ignored and 1080 wins.
                    it.isUrl && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP &&
                        it.format == MediaFormat.MPEG_4 && it.height in 1..1080
                }
                .maxByOrNull { it.height }
            // Audio is ranked by average bitrate rather than height.
            val audio = info.audioStreams
                .filter { it.isUrl && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP && it.format == MediaFormat.M4A }
                .maxByOrNull { it.averageBitrate }
            when {
                // Both halves are required; a video-only match without M4A audio falls through to
                // the combined streams.
                video != null && audio != null ->
                    TrailerStream(videoUrl = video.content, audioUrl = audio.content)
                else -> {
                    // Fall back to any combined progressive stream.
                    val combined = info.videoStreams
                        .filter { it.isUrl && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
                        .maxByOrNull { it.height }
                    when {
                        combined != null -> TrailerStream(videoUrl = combined.content, audioUrl = null)
                        // Last resort: the HLS manifest
                        !info.hlsUrl.isNullOrBlank() ->
                            TrailerStream(videoUrl = info.hlsUrl, audioUrl = null, hls = true)
                        else -> {
                            lastError = "YouTube didn't offer a playable stream"
                            null
                        }
                    }
                }
            }
        } catch (e: UnknownHostException) {
            lastError = "Couldn't reach YouTube (${e.message}). Something on your network, like a Pi-hole blocklist, may be blocking it."
            null
        } catch (e: ReCaptchaException) {
            lastError = "YouTube is asking this device to prove it isn't a bot. Try again later."
            null
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the catch-all below.
            throw e
        } catch (e: Throwable) {
            // Capped at 160 characters for display.
            lastError = (e.message ?: e.javaClass.simpleName).take(160)
            null
        }
    }

    /** Resolve and launch in the player. Returns true if the player was launched. */
    suspend fun play(context: Context, youtubeKeys: List<String>, title: String): Boolean {
        // Cleared first so a stale reason from an earlier attempt is not shown after a success or
        // an empty key list.
        lastError = null
        // Keys resolve one after another; with several failures, lastError holds the last key's
        // reason.
        val trailer = youtubeKeys.firstNotNullOfOrNull { resolve(it) } ?: return false
        context.startActivity(Intent(context, PlayerActivity::class.java).apply {
            putExtra("url", trailer.videoUrl)
            trailer.audioUrl?.let { putExtra("audioUrl", it) }
            putExtra("hls", trailer.hls)
            putExtra("trailer", true)
            putExtra("title", "$title - Trailer")
            // Passes the same user agent that OkDownloader uses.
            putExtra(
                "userAgent",
                OkDownloader.UA,
            )
        })
        return true
    }
}
