// Android's launcher, screen and remote for this machine, run under Robolectric: it starts the app's
// launcher activity from the manifest, delivers remote keys to the front activity, starts the
// activities the app starts, writes each screen to a PNG and reads the texts on it.
package stubs.host

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

class Launcher(
    private val screens: File = File(System.getProperty("screens") ?: "target/screens"),
    private val echo: Boolean = true,
) {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var shots = 0

    /** The activity in front, or null once the last one finished. */
    val front: Activity? get() = stack.lastOrNull()?.get()

    /** Intents the app sent that no activity of the app takes (another app's, a chooser). */
    val foreignIntents = ArrayList<Intent>()

    /**
     * Sets up the device the qualifiers describe (a TV has leanback and no touch screen), then
     * starts the app's launcher activity as Android's launcher does.
     */
    fun start(qualifiers: String = System.getProperty("qualifiers") ?: "w960dp-h540dp-television"): Launcher {
        stubs.servers.StubServers.start()
        RuntimeEnvironment.setQualifiers(qualifiers)
        val tv = "television" in qualifiers.split('-')
        shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).setCurrentModeType(
            if (tv) Configuration.UI_MODE_TYPE_TELEVISION else Configuration.UI_MODE_TYPE_NORMAL
        )
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, !tv)
        // A TV's launcher starts the leanback launcher activity, a phone's the launcher one.
        val launch = (if (tv) app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName) else null)
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in ${app.packageName}'s manifest")
        open(launch)
        after("start")
        return this
    }

    /** Presses a remote key (up, down, left, right, enter, back) or types `text:...`. */
    fun press(key: String): Launcher {
        val activity = front ?: return also { log("[$key] no activity in front") }
        val events = if (key.startsWith("text:")) {
            KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(key.removePrefix("text:").toCharArray())
                ?: error("cannot type $key")
        } else {
            val code = KEYS[key] ?: error("unknown key $key (one of ${KEYS.keys.joinToString()}, text:...)")
            arrayOf(KeyEvent(KeyEvent.ACTION_DOWN, code), KeyEvent(KeyEvent.ACTION_UP, code))
        }
        for (event in events) {
            activity.dispatchKeyEvent(event)
            step()
        }
        after(key)
        return this
    }

    /** The texts on the front screen, in layout order. */
    fun texts(): List<String> {
        val activity = front ?: return emptyList()
        val content = (activity as? ComponentActivity)?.content
        if (content != null) return content.texts()
        val out = ArrayList<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotEmpty()) out += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** The focused node of the front screen (a Compose one), if any. */
    fun focusedNode(): SemanticsNode? = (front as? ComponentActivity)?.content?.onScreen()
        ?.lastOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }

    /** The focused node's texts, its children's included. */
    fun focused(): List<String> {
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
        return focusedNode()?.let(::texts).orEmpty()
    }

    /** The player of the front screen's PlayerView, if it shows one. */
    val player: Any? get() = front?.let { findPlayer(it.window.decorView) }

    /** Writes the front screen to a PNG file. */
    fun screenshot(file: File) {
        val activity = front ?: return
        val content = (activity as? ComponentActivity)?.content
        if (content != null) return content.screenshot(file)
        // A screen of views: the decor view drawn on black (a video surface shows nothing here).
        val metrics = activity.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(android.graphics.Color.BLACK)
        activity.window.decorView.draw(canvas)
        file.parentFile?.mkdirs()
        val image = Image.makeFromBitmap(bitmap.asImageBitmap().asSkiaBitmap())
        file.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    /**
     * Runs the main looper and draws frames until the screen stays the same (texts, places, focus)
     * for [quietMs] (real time and looper time) with no activity starting or finishing, at most [maxMs]; background
     * work (HTTP) finishes meanwhile. An indeterminate progress indicator on screen keeps it waiting.
     */
    fun settle(quietMs: Long = 500, maxMs: Long = 10_000): Launcher {
        val start = System.currentTimeMillis()
        var quietSince = start
        // The app's timers run on the looper's clock, which a busy machine advances slower than real
        // time: the screen counts as quiet once both clocks have gone quietMs without a change.
        var quietClock = SystemClock.uptimeMillis()
        var last: Any? = null
        while (true) {
            val moved = step()
            val screen = screenState()
            val now = System.currentTimeMillis()
            if (moved || screen != last || loading()) { quietSince = now; quietClock = SystemClock.uptimeMillis() }
            last = screen
            if (now - start > maxMs || now - quietSince > quietMs && SystemClock.uptimeMillis() - quietClock > quietMs) break
            Thread.sleep(5)
        }
        return this
    }

    // One step of the device: 16 ms of main-thread work, the activity stack, a frame if one is due.
    // True when an activity started or finished.
    private fun step(): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        val moved = stackChanges()
        val content = (front as? ComponentActivity)?.content
        if (content != null && content.hasInvalidations) content.frame()
        return moved
    }

    private fun screenState(): Any {
        val content = (front as? ComponentActivity)?.content ?: return texts()
        return content.onScreen().map { node ->
            listOf(node.boundsInRoot, node.config.getOrNull(SemanticsProperties.Focused),
                node.config.getOrNull(SemanticsProperties.Text), node.config.getOrNull(SemanticsProperties.EditableText))
        }
    }

    private fun loading(): Boolean = (front as? ComponentActivity)?.content?.onScreen().orEmpty().any {
        it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate
    }

    // Finished activities leave the stack and the one below comes back; started ones are opened.
    private fun stackChanges(): Boolean {
        var changed = false
        while (true) {
            val top = stack.lastOrNull() ?: break
            if (!top.get().isFinishing) break
            top.pause()
            stack.removeAt(stack.size - 1)
            stack.lastOrNull()?.restart()?.resume()?.windowFocusChanged(true)
            top.stop().destroy()
            log("${top.get().javaClass.simpleName} finished" +
                (front?.let { "; ${it.javaClass.simpleName} in front" } ?: "; no activity left"))
            changed = true
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            open(intent)
            changed = true
        }
        return changed
    }

    private fun open(intent: Intent) {
        val name = intent.component?.takeIf { it.packageName == app.packageName }?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
                ?.takeIf { it.packageName == app.packageName }?.name
        if (name == null) {
            foreignIntents += intent
            log("no activity of the app takes: ${describe(intent)}")
            return
        }
        val below = stack.lastOrNull()?.pause()
        val controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent)
        stack += controller
        controller.setup().windowFocusChanged(true)
        below?.stop()
        log("started ${describe(intent)}; ${state(controller.get())}")
    }

    // What a screen of views (the player) shows: finishing or not, and a player's position.
    private fun state(activity: Activity): String {
        if (activity.isFinishing) return "${activity.javaClass.simpleName} finishing"
        val player = findPlayer(activity.window.decorView)
        val position = player?.let {
            "position ${call(it, "getCurrentPosition")} of ${call(it, "getDuration")} ms"
        }
        return listOfNotNull("${activity.javaClass.simpleName} resumed", position).joinToString(", ")
    }

    // A PlayerView's player, found by its getPlayer member so the host needs no player library.
    private fun findPlayer(view: View): Any? {
        runCatching { view.javaClass.getMethod("getPlayer").invoke(view) }.getOrNull()?.let { return it }
        if (view is ViewGroup) for (i in 0 until view.childCount) findPlayer(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun call(target: Any, method: String): Any? =
        runCatching { target.javaClass.getMethod(method).invoke(target) }.getOrNull()

    private fun after(key: String) {
        settle()
        val activity = front
        val file = File(screens, "%02d-%s.png".format(shots++, key.substringBefore(':')))
        screenshot(file)
        val what = activity?.let {
            if (it is ComponentActivity && it.content != null) it.javaClass.simpleName else state(it)
        } ?: "no activity"
        log("[$key] $what" + if (activity != null) " -> $file" else "")
        texts().forEach { log("    $it") }
    }

    private fun log(line: String) {
        if (echo) println(line)
    }

    companion object {
        val KEYS = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "enter" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
        )

        fun describe(intent: Intent): String {
            val parts = listOfNotNull(
                intent.action, intent.component?.shortClassName, intent.dataString, intent.type,
                extras(intent.extras),
            )
            val inner = if (intent.action == Intent.ACTION_CHOOSER) {
                @Suppress("DEPRECATION") (intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))
            } else null
            return parts.joinToString(" ") + (inner?.let { " -> " + describe(it) } ?: "")
        }

        private fun extras(bundle: Bundle?): String? {
            if (bundle == null || bundle.isEmpty) return null
            return bundle.keySet().sorted().filter { it != Intent.EXTRA_INTENT }.joinToString(", ", "{", "}") {
                @Suppress("DEPRECATION") "$it=${bundle.get(it)}"
            }
        }
    }
}
