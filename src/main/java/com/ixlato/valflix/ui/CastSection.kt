/*
 * Builds one lazy-list item: a heading above a horizontally scrolling row with one column per
 * entry in details.cast. Every size and gap comes from the passed layout, so this row rescales
 * with it.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlato.valflix.tmdb.Details

// The cast shelf - circular headshots with name and character below.
@Composable
fun LazyItemScope.CastRow(layout: Layout, details: Details) {
    // Start alignment, together with the title's start padding, lines the heading up with the
    // first headshot.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Cast & Crew",
            modifier = Modifier.padding(start = layout.edge, top = 12.dp),
            color = VF.text,
            fontSize = layout.rowTitle,
            fontWeight = FontWeight.SemiBold
        )
        // Padding the content rather than the row lets items scroll out to the screen edge while
        // the first and last rest layout.edge in from it.
        LazyRow(
            contentPadding = PaddingValues(horizontal = layout.edge, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(layout.gap)
        ) {
            // No key is given, so items are tracked by position; an empty cast list leaves the
            // heading above an empty row.
            items(details.cast) { member ->
                Column(
                    modifier = Modifier.width(layout.castSize + 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Focusable(
                        onClick = {},
                        modifier = Modifier.size(layout.castSize),
                        shape = CircleShape
                    ) {
                        CastPhoto(member, layout)
                    }
                    Spacer(Modifier.height(6.dp))
                    // Both text lines stop at one line with an ellipsis, so every column keeps the
                    // same height whatever the text length.
                    Text(
                        member.name,
                        color = VF.text,
                        fontSize = layout.small,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
                    // Same size and line limit as the name; only the colour sets the character
                    // apart.
                    Text(
                        member.character,
                        color = VF.textFaint,
                        fontSize = layout.small,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
