// Stand-in for androidx.core:core's WindowCompat, WindowInsetsCompat and WindowInsetsControllerCompat
// (Google Maven only), with the members PlayerActivity calls: each hands on to the framework's
// Window and WindowInsetsController.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

object WindowCompat {
    @JvmStatic
    @Suppress("DEPRECATION") // deprecated in API 35, still in force for apps that target less
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) =
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)
}

class WindowInsetsCompat private constructor() {
    object Type {
        @JvmStatic
        fun systemBars(): Int = WindowInsets.Type.systemBars()
    }
}

class WindowInsetsControllerCompat(private val window: Window, view: View) {
    private val controller: WindowInsetsController? get() = window.insetsController

    fun hide(types: Int) {
        controller?.hide(types)
    }

    var systemBarsBehavior: Int
        get() = controller?.systemBarsBehavior ?: WindowInsetsController.BEHAVIOR_DEFAULT
        set(value) {
            controller?.systemBarsBehavior = value
        }

    companion object {
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
