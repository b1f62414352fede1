/*
 * Draws a fixed explanatory note about linked Trakt, Simkl and MDBList accounts as one item of a
 * lazy list, in faint text at the layout's small size.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.AccountNote(layout: Layout) {
    // The paragraph breaks come from the embedded blank lines in this single string, not from
    // separate Text items.
    Text(
        "Trakt and Simkl bring in Continue Watching, Next Episode, Recently Watched and your watchlists, and get marked as you watch. MDBList lists show up on Home and in Library. " +
            "Pick which rows each screen shows under Appearance › Rows.\n\n" +
            "ValFlix uses Trakt but is not endorsed or certified by Trakt.",
        color = VF.textFaint,
        fontSize = layout.small,
        modifier = Modifier.padding(8.dp),
    )
}
