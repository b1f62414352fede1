// Stand-in for androidx.activity:activity-compose (Google Maven only): ComponentActivity.setContent
// and BackHandler. There is no Android ComposeView on this machine, so setContent hosts the content
// in an offscreen ImageComposeScene sized from the activity's display metrics, its coroutines on the
// Android main thread. ComposeContent is what the launcher host reads of it: a frame, keys, texts.
package androidx.activity.compose

import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import java.io.File
import java.awt.event.KeyEvent as AwtKeyEvent

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content?.close()
    this.content = ComposeContent(this, content)
}

/** Back goes to the last registered enabled handler; with none, the activity finishes. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val currentOnBack by rememberUpdatedState(onBack)
    val callback = remember { ComponentActivity.BackCallback(enabled) { currentOnBack() } }
    SideEffect { callback.enabled = enabled }
    DisposableEffect(activity) {
        activity.backCallbacks.add(callback)
        onDispose { activity.backCallbacks.remove(callback) }
    }
}

/** An activity's Compose content, drawn offscreen; frames follow the Android clock. */
class ComposeContent internal constructor(activity: ComponentActivity, content: @Composable () -> Unit) {
    private val width: Int
    private val height: Int
    private val scene: ImageComposeScene
    private var focusManager: FocusManager? = null

    init {
        val metrics = activity.resources.displayMetrics
        val configuration = activity.resources.configuration
        width = metrics.widthPixels
        height = metrics.heightPixels
        scene = ImageComposeScene(
            width, height, Density(metrics.density, configuration.fontScale), Dispatchers.Main,
        ) {
            CompositionLocalProvider(
                LocalContext provides activity,
                LocalConfiguration provides configuration,
                LocalLifecycleOwner provides activity,
            ) {
                val focus = LocalFocusManager.current
                SideEffect { focusManager = focus }
                content()
            }
        }
    }

    /** True while state changed since the last frame. */
    val hasInvalidations: Boolean get() = scene.hasInvalidations()

    /** Draws a frame at the Android clock's time, which runs recomposition, layout and animations. */
    fun frame() = scene.render(SystemClock.uptimeMillis() * 1_000_000L)

    fun screenshot(file: File) {
        file.parentFile?.mkdirs()
        file.writeBytes(frame().encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    /** Hands an Android key event to the scene as the desktop's key events; false when not consumed. */
    fun sendKey(event: KeyEvent): Boolean {
        val code = awtKeyCode(event.keyCode)
        val char = event.unicodeChar
        if (code == AwtKeyEvent.VK_UNDEFINED && char == 0) return false
        val id = when (event.action) {
            KeyEvent.ACTION_DOWN -> AwtKeyEvent.KEY_PRESSED
            KeyEvent.ACTION_UP -> AwtKeyEvent.KEY_RELEASED
            else -> return false
        }
        // Android's text fields give a D-pad remote's arrow keys to focus search first; the cursor
        // moves only when focus can't.
        val direction = DIRECTIONS[event.keyCode]
        if (direction != null && id == AwtKeyEvent.KEY_PRESSED && inTextField() && moveFocus(direction)) return true
        val modifiers = if (event.isShiftPressed) AwtKeyEvent.SHIFT_DOWN_MASK else 0
        val keyChar = if (char != 0) char.toChar() else AwtKeyEvent.CHAR_UNDEFINED
        val type = if (id == AwtKeyEvent.KEY_PRESSED) KeyEventType.KeyDown else KeyEventType.KeyUp
        var consumed = send(AwtKeyEvent(source, id, event.eventTime, modifiers, code, keyChar, AwtKeyEvent.KEY_LOCATION_STANDARD), type)
        if (id == AwtKeyEvent.KEY_PRESSED && char != 0 && !Character.isISOControl(char)) {
            val typed = AwtKeyEvent(source, AwtKeyEvent.KEY_TYPED, event.eventTime, modifiers, AwtKeyEvent.VK_UNDEFINED,
                keyChar, AwtKeyEvent.KEY_LOCATION_UNKNOWN)
            consumed = send(typed, KeyEventType.Unknown) || consumed
        }
        // As on Android, a D-pad key that nothing consumed moves focus.
        if (!consumed && direction != null && id == AwtKeyEvent.KEY_PRESSED) consumed = moveFocus(direction)
        return consumed
    }

    private fun moveFocus(direction: FocusDirection): Boolean =
        moveFocusInLayer(direction) ?: (focusManager?.moveFocus(direction) == true)

    private fun inTextField(): Boolean = scene.semanticsOwners.flatMap { allNodes(it.unmergedRootSemanticsNode) }.any {
        it.config.getOrNull(SemanticsProperties.Focused) == true && it.config.contains(SemanticsProperties.EditableText)
    }

    /**
     * A dialog is a layer of its own with its own focus, which the root's focus manager can't move:
     * there focus goes to the nearest focusable node in the direction. Null when focus is in the root.
     */
    private fun moveFocusInLayer(direction: FocusDirection): Boolean? {
        val owners = scene.semanticsOwners.toList()
        // A dialog with nothing focused yet takes the key too, as its window does on Android: focus
        // enters it from the edge opposite the key's direction.
        val layer = owners.drop(1).lastOrNull { o -> allNodes(o.unmergedRootSemanticsNode).any {
            it.config.getOrNull(SemanticsProperties.Focused) == true || it.config.contains(SemanticsProperties.IsDialog)
        } } ?: return null
        val nodes = allNodes(layer.unmergedRootSemanticsNode)
        val from = nodes.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }?.boundsInRoot
            ?: nodes.first().boundsInRoot.let { r ->
                when (direction) {
                    FocusDirection.Down -> Rect(r.left, r.top, r.right, r.top)
                    FocusDirection.Up -> Rect(r.left, r.bottom, r.right, r.bottom)
                    FocusDirection.Right -> Rect(r.left, r.top, r.left, r.bottom)
                    else -> Rect(r.right, r.top, r.right, r.bottom)
                }
            }
        fun gap(r: Rect): Float? {
            val (along, across) = when (direction) {
                FocusDirection.Right -> r.left - from.right to r.center.y - from.center.y
                FocusDirection.Left -> from.left - r.right to r.center.y - from.center.y
                FocusDirection.Down -> r.top - from.bottom to r.center.x - from.center.x
                else -> from.top - r.bottom to r.center.x - from.center.x
            }
            return if (along < -1f) null else along + 2 * kotlin.math.abs(across)
        }
        val target = nodes.filter { it.config.contains(SemanticsActions.RequestFocus) && it.boundsInRoot != from }
            .mapNotNull { n -> gap(n.boundsInRoot)?.let { n to it } }.minByOrNull { it.second }?.first
            ?: return false
        return target.config[SemanticsActions.RequestFocus].action?.invoke() == true
    }

    /**
     * Back closes the top dialog first, as Android's dialog window takes back before the activity.
     * The offscreen scene has no back key of its own for a dialog, so a tap outside it closes it.
     * False when no dialog is open.
     */
    fun dismissDialog(): Boolean {
        val dialog = scene.semanticsOwners.drop(1).flatMap { allNodes(it.unmergedRootSemanticsNode) }
            .lastOrNull { it.config.contains(SemanticsProperties.IsDialog) } ?: return false
        val outside = if (dialog.boundsInRoot.contains(Offset(1f, 1f))) Offset(width - 1f, height - 1f) else Offset(1f, 1f)
        scene.sendPointerEvent(PointerEventType.Press, outside)
        scene.sendPointerEvent(PointerEventType.Release, outside)
        return true
    }

    private fun allNodes(root: SemanticsNode): List<SemanticsNode> = listOf(root) + root.children.flatMap(::allNodes)

    // The desktop scene takes an AWT key event wrapped as Compose's KeyEvent.
    @OptIn(InternalComposeUiApi::class)
    private fun send(awt: AwtKeyEvent, type: KeyEventType): Boolean = scene.sendKeyEvent(
        androidx.compose.ui.input.key.KeyEvent(
            Key(awt.keyCode, awt.keyLocation), type, awt.keyChar.code, false, false, false, awt.isShiftDown, awt,
        )
    )

    /** The semantics nodes on screen (not empty, not outside the screen), in layout-tree order. */
    fun onScreen(): List<SemanticsNode> {
        val screen = Rect(0f, 0f, width.toFloat(), height.toFloat())
        val out = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            val bounds = node.boundsInRoot
            if (bounds.width > 0f && bounds.height > 0f && bounds.overlaps(screen)) out += node
            node.children.forEach(::walk)
        }
        scene.semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
        return out
    }

    /** The texts on screen (text fields' and texts'), in layout-tree order. */
    fun texts(): List<String> = onScreen().flatMap { node ->
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    }.filter { it.isNotEmpty() }

    fun close() = scene.close()

    private companion object {
        val source = object : java.awt.Component() {}

        val DIRECTIONS = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to FocusDirection.Up, KeyEvent.KEYCODE_DPAD_DOWN to FocusDirection.Down,
            KeyEvent.KEYCODE_DPAD_LEFT to FocusDirection.Left, KeyEvent.KEYCODE_DPAD_RIGHT to FocusDirection.Right,
        )

        fun awtKeyCode(code: Int): Int = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> AwtKeyEvent.VK_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> AwtKeyEvent.VK_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> AwtKeyEvent.VK_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> AwtKeyEvent.VK_RIGHT
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> AwtKeyEvent.VK_ENTER
            KeyEvent.KEYCODE_DEL -> AwtKeyEvent.VK_BACK_SPACE
            KeyEvent.KEYCODE_SPACE -> AwtKeyEvent.VK_SPACE
            in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> AwtKeyEvent.VK_A + code - KeyEvent.KEYCODE_A
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> AwtKeyEvent.VK_0 + code - KeyEvent.KEYCODE_0
            else -> AwtKeyEvent.VK_UNDEFINED
        }
    }
}
