/*
 * Keeps the app's colour palette as private constants and exposes each through a read-only
 * lowercase getter, which is how callers such as ValFlixTheme read them.
 */
package com.ixlato.valflix.ui

import androidx.compose.ui.graphics.Color

/**
 * Central colour palette of the app.
 */
object VF {
    private val Bg = Color(0xFF0B0B0F)          // charcoal black
    private val Text = Color(0xFFF5F5F7)        // cool white
    /**
     * Same white as Text with a lower alpha byte, so dimmed text keeps its hue.
     */
    private val TextDim = Color(0xC7F5F5F7)
    private val TextFaint = Color(0x80F5F5F7)
    /**
     * The glass tones are translucent white, so they lighten what lies beneath rather than
     * painting solid.
     */
    private val Glass = Color(0x1FFFFFFF)
    private val GlassStrong = Color(0x38FFFFFF)
    private val GlassBorder = Color(0x26FFFFFF)

    // Accent + state colours.
    private val Accent = Color(0xFF64D2FF)
    private val Cached = Color(0xFF30D158)
    private val Warn = Color(0xFFFF9F0A)
    private val Card = Color(0xFF1E1E26)

    // ———————————————————————— token getters ————————————————————————

    val bg: Color get() = Bg
    val text: Color get() = Text
    val textDim: Color get() = TextDim
    val textFaint: Color get() = TextFaint
    val glass: Color get() = Glass
    val glassStrong: Color get() = GlassStrong
    val glassBorder: Color get() = GlassBorder
    val accent: Color get() = Accent
    val cached: Color get() = Cached
    val warn: Color get() = Warn
    val card: Color get() = Card
}
