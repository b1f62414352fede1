// Stand-in for androidx.media3.common.Player (Media3 is on Google's Maven only): the player's state,
// position and controls as ValFlix, PlayerView and the host read and drive them, and its listener.
package androidx.media3.common

interface Player {
    /** One of the STATE_ constants. */
    val playbackState: Int
    var playWhenReady: Boolean
    /** In ms; C.TIME_UNSET until the media is open. */
    val duration: Long
    val currentPosition: Long
    var trackSelectionParameters: TrackSelectionParameters
    fun addListener(listener: Listener)
    fun prepare()
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun seekBack()
    fun seekForward()
    fun release()

    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onTracksChanged(tracks: Tracks) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
