// Stand-in for androidx.media3.exoplayer.ExoPlayer and its Builder (Media3 is on Google's Maven only).
// A decoder and renderer is a device, so this player decodes nothing: prepare() opens each media URI
// through its data source on a background thread. A failure (no answer, or a status outside 2xx)
// reports onPlayerError; otherwise the player is READY with a fixed duration of 60 minutes, and the
// position advances with the looper's clock (SystemClock.uptimeMillis) while playWhenReady, up to
// ENDED at the end. Listeners are called on the looper of the thread that built the player.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.MediaSource
import java.io.IOException

class ExoPlayer private constructor(
    private val mediaSourceFactory: MediaSource.Factory?,
    private val seekBackMs: Long,
    private val seekForwardMs: Long,
) : Player {
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val listeners = mutableListOf<Player.Listener>()
    private var source: MediaSource? = null
    private var released = false
    /** The position at [anchorMs] on the looper's clock; it advances from there while playing. */
    private var baseMs = 0L
    private var anchorMs = SystemClock.uptimeMillis()
    private val ender = Runnable { if (currentPosition >= duration) setState(Player.STATE_ENDED) }

    override var playbackState = Player.STATE_IDLE
        private set
    override var duration = C.TIME_UNSET
        private set
    override var trackSelectionParameters = TrackSelectionParameters.DEFAULT
    override var playWhenReady = false
        set(value) { baseMs = currentPosition; anchorMs = SystemClock.uptimeMillis(); field = value; scheduleEnd() }

    private val advancing get() = playWhenReady && playbackState == Player.STATE_READY

    override val currentPosition: Long
        get() {
            val pos = baseMs + if (advancing) SystemClock.uptimeMillis() - anchorMs else 0
            return if (duration > 0) pos.coerceAtMost(duration) else pos
        }

    fun setMediaItem(item: MediaItem) = setMediaSource(checkNotNull(mediaSourceFactory).createMediaSource(item))

    fun setMediaSource(source: MediaSource) { this.source = source }

    override fun addListener(listener: Player.Listener) { listeners += listener }

    override fun prepare() {
        val loads = source?.loads ?: return
        if (playbackState != Player.STATE_IDLE) return
        setState(Player.STATE_BUFFERING)
        Thread({
            val error = loads.firstNotNullOfOrNull { (item, factory) ->
                val dataSource = factory.createDataSource()
                try { dataSource.open(item.uri); null } catch (e: IOException) { e } finally { dataSource.close() }
            }
            handler.post {
                if (released) return@post
                if (error == null) {
                    duration = DURATION_MS
                    setState(Player.STATE_READY)
                } else {
                    val code = when (error) {
                        is HttpDataSource.InvalidResponseCodeException -> PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                        else -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    }
                    setState(Player.STATE_IDLE)
                    val e = PlaybackException(error.message, error, code)
                    listeners.toList().forEach { it.onPlayerError(e) }
                }
            }
        }, "ExoPlayer:Loader").start()
    }

    override fun play() { playWhenReady = true }
    override fun pause() { playWhenReady = false }

    override fun seekTo(positionMs: Long) {
        baseMs = if (duration > 0) positionMs.coerceIn(0, duration) else positionMs.coerceAtLeast(0)
        anchorMs = SystemClock.uptimeMillis()
        if (playbackState == Player.STATE_ENDED && baseMs < duration) setState(Player.STATE_READY) else scheduleEnd()
    }

    override fun seekBack() = seekTo(currentPosition - seekBackMs)
    override fun seekForward() = seekTo(currentPosition + seekForwardMs)

    override fun release() {
        released = true
        handler.removeCallbacks(ender)
        listeners.clear()
    }

    private fun setState(state: Int) {
        baseMs = if (state == Player.STATE_ENDED) duration else currentPosition
        anchorMs = SystemClock.uptimeMillis()
        playbackState = state
        scheduleEnd()
        listeners.toList().forEach { it.onPlaybackStateChanged(state) }
    }

    /** Posts the end for the moment the position reaches the duration, while it advances. */
    private fun scheduleEnd() {
        handler.removeCallbacks(ender)
        if (advancing) handler.postAtTime(ender, anchorMs + duration - baseMs)
    }

    class Builder(context: Context, renderersFactory: RenderersFactory) {
        private var mediaSourceFactory: MediaSource.Factory? = null
        private var seekBackMs = 5_000L
        private var seekForwardMs = 15_000L
        fun setMediaSourceFactory(factory: MediaSource.Factory) = apply { mediaSourceFactory = factory }
        fun setSeekBackIncrementMs(ms: Long) = apply { seekBackMs = ms }
        fun setSeekForwardIncrementMs(ms: Long) = apply { seekForwardMs = ms }
        fun build() = ExoPlayer(mediaSourceFactory, seekBackMs, seekForwardMs)
    }

    companion object {
        /** The stand-in reads no container, so every opened media lasts this long. */
        const val DURATION_MS = 60 * 60_000L
    }
}
