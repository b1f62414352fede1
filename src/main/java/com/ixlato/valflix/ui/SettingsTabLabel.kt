/*
 * Draws one settings section label as single-line text whose colours show whether it has focus or
 * is the selected section.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A focusable section label in the settings. */
@Composable
internal fun SettingsTabLabel(
    index: Int,
    layout: Layout,
    name: String,
    sectionState: MutableIntState,
    focused: Boolean,
) {
    val sel = index == sectionState.intValue
    // Focus outranks selection: a focused label is black on white, a selected unfocused one is
    // white on VF.glass, and any other is VF.textDim on transparent.
    val fg = if (focused) Color.Black else if (sel) Color.White else VF.textDim
    Text(
        name, fontSize = layout.body, fontWeight = FontWeight.SemiBold, color = fg, maxLines = 1,
        modifier = Modifier
            .fillMaxWidth()
            .background(if (focused) Color.White else if (sel) VF.glass else Color.Transparent)
            .padding(horizontal = 14.dp, vertical = 9.dp),
    )
}
