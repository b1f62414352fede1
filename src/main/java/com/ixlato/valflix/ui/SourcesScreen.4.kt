package com.ixlato.valflix.ui

import androidx.compose.ui.graphics.Color

// Maps a debrid service id to its colour, falling back to a default.
private fun debridColor(id: String): Color = when (id) {
    "rd" -> Color(0xFFFF9F43)
    "ad" -> Color(0xFFFECA57)
    "pm" -> Color(0xFFFF6B6B)
    "tb" -> Color(0xFFA29BFE)
    "oc" -> Color(0xFF54A0FF)
    else -> VF.cached
}
