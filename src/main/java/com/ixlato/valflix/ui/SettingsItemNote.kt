/*
 * Static explanatory text placed among the settings rows, describing the markers attached to
 * cached sources, drawn in the layout's small font size and the faint text colour.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DebridNote(layout: Layout) {
    Text(
        "Sources are checked against every linked service and marked RD+, PM+, AD+, TB+ or OC+ when they're cached and will play instantly.",
        fontSize = layout.small,
        color = VF.textFaint,
        modifier = Modifier.padding(8.dp)
    )
}
