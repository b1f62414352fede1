// Stand-in for androidx.media3.ui.SubtitleView and CaptionStyleCompat (Media3 is on Google's Maven
// only). The stand-in player decodes no text tracks, so there are no cues to draw or style.
package androidx.media3.ui

import android.content.Context
import android.graphics.Typeface
import android.widget.FrameLayout

class SubtitleView(context: Context) : FrameLayout(context) {
    fun setStyle(style: CaptionStyleCompat) {}
    fun setApplyEmbeddedStyles(apply: Boolean) {}
    fun setApplyEmbeddedFontSizes(apply: Boolean) {}
    fun setFractionalTextSize(fraction: Float) {}
    fun setBottomPaddingFraction(fraction: Float) {}
}

class CaptionStyleCompat(
    val foregroundColor: Int,
    val backgroundColor: Int,
    val windowColor: Int,
    val edgeType: Int,
    val edgeColor: Int,
    val typeface: Typeface?,
) {
    companion object {
        const val EDGE_TYPE_DROP_SHADOW = 2
    }
}
