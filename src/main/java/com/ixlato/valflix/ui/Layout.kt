package com.ixlato.valflix.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * Layout model holding the device flags, screen size, spacing, card sizes and text sizes
 * that screens use to size their content.
 */
data class Layout(
    val isTv: Boolean,
    val isPhone: Boolean,
    val screenW: Dp,
    val screenH: Dp,
    val edge: Dp,
    val safeV: Dp,
    val gap: Dp,
    val cardWidth: Dp,
    val posterWidth: Dp,
    val episodeWidth: Dp,
    val castSize: Dp,
    val posters: Boolean,
    val heroTitle: TextUnit,
    val body: TextUnit,
    val meta: TextUnit,
    val rowTitle: TextUnit,
    val cardTitle: TextUnit,
    val small: TextUnit,
    val button: TextUnit,
    val tab: TextUnit,
    val pageTitle: TextUnit,
    /** Extra top spacing; none by default. */
    val topInset: Dp = 0.dp,
)
