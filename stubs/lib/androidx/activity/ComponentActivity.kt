// Stand-in for androidx.activity:activity's ComponentActivity (Google Maven only): an Activity that is
// a LifecycleOwner, its lifecycle driven by the Activity callbacks, with the back dispatch that
// BackHandler registers in. Content set with setContent (androidx.activity.compose) takes the keys
// first, as Android's ComposeView in the window would.
package androidx.activity

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.compose.ComposeContent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    /** The Compose content setContent hosts; null for an activity with views. */
    var content: ComposeContent? = null
        internal set

    /** BackHandler callbacks in registration order; the last enabled one takes back. */
    internal val backCallbacks = ArrayList<BackCallback>()

    internal class BackCallback(var enabled: Boolean, val onBack: () -> Unit)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        content?.close()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        content?.sendKey(event) == true || super.dispatchKeyEvent(event)

    @Deprecated("Android deprecates it for OnBackPressedDispatcher; the framework still calls it on back")
    override fun onBackPressed() {
        if (content?.dismissDialog() == true) return
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack() else finish()
    }
}
