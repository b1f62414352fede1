package com.ixlato.valflix.ui

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.ixlato.valflix.ValFlixApp
import kotlin.ranges.coerceIn

/**
 * Static local: a new value recomposes everything under the provider instead of tracking reads.
 * The default is only used outside ValFlixTheme.
 */
val LocalLayout = staticCompositionLocalOf {
    // Safe default; replaced by ValFlixTheme with a computed layout.
    computeLayout(960, 540, tv = true, cardSize = 0, posters = false)
}

/** Compute the whole responsive layout from raw screen dp, the TV flag and the card-size pref. */
fun computeLayout(widthDp: Int, heightDp: Int, tv: Boolean, cardSize: Int, posters: Boolean): Layout {
    val w = widthDp.toFloat(); val h = heightDp.toFloat()
    // Phone layout: a plain handheld width bucket, never on TV.
    if (!tv && w < 600f) {
        // Poster cards sized to show a couple across with a peek of the next one.
        val perRow = when (cardSize) { 0 -> 2.6f; 1 -> 2.2f; else -> 1.6f }
        val pad = 16f; val gutter = 10f
        val peek = 0.9f
        val widePerRow = peek + perRow
        // Gutters count only whole cards (toInt), so the fractional card peeks past the edge.
        // Example: w=400, size 0 gives (400-16-2*10)/2.6 = 140 dp.
        val cardW = ((w - pad - gutter * perRow.toInt()) / perRow)
        // Same width 400: 3.5 per row, 3 gutters, so (400-16-30)/3.5 ≈ 101 dp.
        val wideW = (w - pad - gutter * widePerRow.toInt()) / widePerRow
        // Positional arguments: their order must match Layout's parameter list.
        return Layout(
            false, true,
            w.dp, h.dp,
            pad.dp, 12.dp, gutter.dp,
            cardW.dp,
            wideW.dp,
            ((w - pad - gutter) / 1.6f).dp,
            64.dp,
            posters,
            24.sp, 13.sp, 12.sp,
            15.sp, 12.sp, 11.sp, 14.sp,
            13.sp, 22.sp,
        )
    }
    // TV / large-screen layout scales with the screen width.
    val scale = (w / 960f).coerceIn(0.85f, 1.6f)
    // Cards per row follow the card-size pref.
    val cardsPer = when (cardSize) { 0 -> 6.3f; 1 -> 5.3f; else -> 4.3f }
    // The scale clamps at 1.6, so a 1920 dp screen gets 76.8 dp padding and 25.6 dp gutters, not
    // double.
    val pad = 48f * scale
    val gutter = 16f * scale
    val widePer = 1.6f + cardsPer
    // Example: w=960, scale 1, size 0 gives (960-48-6*16)/6.3 ≈ 129.5 dp.
    val cardW = (w - pad - gutter * cardsPer.toInt()) / cardsPer
    val wideW = (w - pad - gutter * widePer.toInt()) / widePer
    // Rail width ignores the card-size pref: 4 gutters and 4.4 cards across.
    val railW = ((w - pad - gutter * 4) / 4.4f)   // default landscape rail
    return Layout(
        tv, false,
        w.dp, h.dp,
        pad.dp, (27f * scale).dp, gutter.dp,
        cardW.dp,
        wideW.dp,
        railW.dp,
        (64f * scale).dp,
        posters,
        (30f * scale).sp,
        (13.5f * scale).sp,
        (12.5f * scale).sp,
        (15f * scale).sp,
        (12f * scale).sp,
        (11f * scale).sp,
        (14f * scale).sp,
        (13.5f * scale).sp,
        (26f * scale).sp,
    )
}

/** Best-effort TV detection (stable across process lifetime). */
private fun isTelevision(ctx: Context): Boolean {
    // A missing service yields null, so detection falls back to the leanback feature check.
    val ui = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return ui?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
}

@Composable
fun ValFlixTheme(tvOverride: Boolean? = null, content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // configuration is observed so rotation/resize recompute the layout.
    val cfg = LocalConfiguration.current
    // Without an override, the TV check runs once and is remembered.
    val tv = tvOverride ?: remember { isTelevision(ctx) }
    // When the app isn't ValFlixApp, card size 0 and posters off are used.
    val app = ctx.applicationContext as? ValFlixApp
    // Card size and poster mode come from the user prefs.
    val cardSize = app?.graph?.prefs?.int("ui.card_size", 0) ?: 0
    val showPosters = app?.graph?.prefs?.bool("ui.posters", false) ?: false
    val statusTop = WindowInsets.statusBars
        .asPaddingValues().calculateTopPadding()
    // computeLayout knows nothing of insets, so the status-bar top is set afterwards.
    val layout = computeLayout(cfg.screenWidthDp, cfg.screenHeightDp, tv, cardSize, showPosters)
        .copy(topInset = statusTop)

    // Dark MD3 scheme built from the VF palette.
    val accent = VF.accent
    val bg = VF.bg
    val onSurface = VF.text
    // Roles not listed keep the Material 3 dark defaults.
    val colors = darkColorScheme(
        background = bg,
        surface = Color(0xFF1C1C22),
        onBackground = VF.text,
        onSurface = onSurface,
        primary = Color.White,
        onPrimary = Color.Black,
        secondary = accent,
    )
    MaterialTheme(colorScheme = colors) {
        // Provided inside MaterialTheme, so LocalTextStyle yields this style rather than the
        // theme's own.
        CompositionLocalProvider(
            LocalLayout provides layout,
            // Base text carries a looser line-height so every screen reads
            // airier without hand-tuning each Text.
            LocalTextStyle provides
                TextStyle(
                    lineHeight = 1.3.em,
                ),
            content = content,
        )
    }
}
