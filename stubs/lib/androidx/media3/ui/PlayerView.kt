// Stand-in for androidx.media3.ui.PlayerView (Media3 is on Google's Maven only): a FrameLayout that
// holds a player, a SubtitleView and a playback controller. The stand-in draws no video and no
// controls; the controller is a visibility state: shown by showController() or a D-pad key and hidden
// again after controllerShowTimeoutMs. While it is shown, the center key plays or pauses (its focused
// button); media keys always drive the player.
package androidx.media3.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView(context: Context) : FrameLayout(context) {
    var player: Player? = null
    var controllerShowTimeoutMs = 5_000
    val subtitleView: SubtitleView? = SubtitleView(context).also { addView(it) }
    var isControllerFullyVisible = false
        private set
    private var visibilityListener: ControllerVisibilityListener? = null
    private val handler = Handler(Looper.getMainLooper())
    private val hider = Runnable { setControllerVisible(false) }

    fun interface ControllerVisibilityListener {
        fun onVisibilityChanged(visibility: Int)
    }

    fun setControllerVisibilityListener(listener: ControllerVisibilityListener?) { visibilityListener = listener }

    // The stand-in controller has no buttons to show or hide.
    fun setShowSubtitleButton(show: Boolean) {}
    fun setShowNextButton(show: Boolean) {}
    fun setShowPreviousButton(show: Boolean) {}

    fun showController() {
        setControllerVisible(true)
        handler.removeCallbacks(hider)
        if (controllerShowTimeoutMs > 0) handler.postDelayed(hider, controllerShowTimeoutMs.toLong())
    }

    private fun setControllerVisible(visible: Boolean) {
        if (visible == isControllerFullyVisible) return
        isControllerFullyVisible = visible
        visibilityListener?.onVisibilityChanged(if (visible) View.VISIBLE else View.GONE)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val p = player ?: return super.dispatchKeyEvent(event)
        val down = event.action == KeyEvent.ACTION_DOWN
        val toggle = { if (p.playWhenReady) p.pause() else p.play() }
        val media: (() -> Unit)? = when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> toggle
            KeyEvent.KEYCODE_MEDIA_PLAY -> p::play
            KeyEvent.KEYCODE_MEDIA_PAUSE -> p::pause
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> p::seekForward
            KeyEvent.KEYCODE_MEDIA_REWIND -> p::seekBack
            else -> null
        }
        val center = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER
        val dpad = center || event.keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT
        if (media == null && !dpad) return super.dispatchKeyEvent(event)
        if (down) {
            if (media != null) media() else if (center && isControllerFullyVisible) toggle()
            showController()
        }
        return true
    }
}
