/*
 * Draws the season selector as pills. The selection lives only in the caller's seasonNo state. A
 * click writes the pill's season number into it, and every pill compares its own number against it
 * to pick its background, text colour and weight. The focus flag f from Focusable adds the
 * highlight on top of the selection.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixlato.valflix.tmdb.SeasonInfo

// One pill per distinct season number; picking a pill selects that season.
@Composable
internal fun LazyItemScope.SeasonRow(
    l: Layout,
    realSeasons: List<SeasonInfo>,
    seasonNo: MutableIntState,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = l.edge, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // distinctBy keeps the first SeasonInfo for each number, and that also keeps the LazyRow
        // keys unique. For example, seasons numbered 1, 1, 2 give two pills, and the label for
        // season 1 comes from the first entry.
        items(realSeasons.distinctBy { it.number }, key = { it.number }) { sn ->
            Focusable(
                onClick = { seasonNo.intValue = sn.number },
                shape = RoundedCornerShape(50),
                focusScale = 1.05f,
            ) { f ->
                val selected = sn.number == seasonNo.intValue
                // Background comes before padding in the modifier chain, so the colour also fills
                // the padded area. RoundedCornerShape(50) rounds by half the height, which gives
                // pill ends matching the Focusable shape.
                Box(
                    Modifier
                        .background(
                            when {
                                // Branch order matters: f with selected is tested first, and f
                                // outranks selected alone. Only the light background of f with
                                // selected pairs with the black text below.
                                f && selected -> Color(0xFFE0E0E0)
                                // A pill that is focused but not selected keeps white text and
                                // medium weight. Bold follows selection alone, regardless of
                                // focus.
                                f -> Color(0xFF464646)
                                // A pill that is selected but not focused keeps bold white text,
                                // so the chosen season stays marked while focus is elsewhere in
                                // the row.
                                selected -> Color(0xFF4D4D4D)
                                else -> Color(0xFF2C2C2C)
                            },
                            RoundedCornerShape(50),
                        )
                        .padding(horizontal = 22.dp, vertical = 9.dp),
                ) {
                    // Falls back to "Season N" when there is no name.
                    BasicText(
                        sn.name.ifBlank { "Season ${sn.number}" },
                        style = TextStyle(
                            color = if (f && selected) Color.Black else Color.White,
                            fontSize = 14.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        ),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
