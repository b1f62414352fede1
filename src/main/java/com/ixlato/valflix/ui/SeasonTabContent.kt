/*
 * Draws the label for one season tab. Its style depends on two things: the focus flag from the
 * caller and a selection state derived from the shared season number.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixlato.valflix.tmdb.SeasonInfo

@Composable
internal fun BoxScope.SeasonTabContent(
    focused: Boolean,
    season: SeasonInfo,
    layout: Layout,
    seasonNo: MutableIntState,
) {
    // Selection is recomputed from seasonNo on each read, so a write such as the one in
    // SeasonSelect moves the highlight.
    val selected = season.number == seasonNo.intValue

    // Focus wins over selection: a focused tab is white with black text even when it is also
    // selected. Otherwise a selected tab gets the stronger glass and white text, and the other
    // tabs get plain glass and dim text.
    Text(
        season.name,
        modifier = Modifier
            .background(if (focused) Color.White else if (selected) VF.glassStrong else VF.glass)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        color = if (focused) Color.Black else if (selected) Color.White else VF.textDim,
        fontSize = layout.meta,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}
