// Stand-in for androidx.media3.exoplayer.RenderersFactory and DefaultRenderersFactory (Media3 is on
// Google's Maven only). The stand-in player decodes and renders nothing, so the choices change nothing.
package androidx.media3.exoplayer

import android.content.Context

interface RenderersFactory

class DefaultRenderersFactory(context: Context) : RenderersFactory {
    fun setEnableDecoderFallback(enabled: Boolean) = this
    fun setExtensionRendererMode(mode: Int) = this

    companion object {
        const val EXTENSION_RENDERER_MODE_ON = 1
    }
}
