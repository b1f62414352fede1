/*
 * Builds one lazy-list item: a shelf titled "More Like This" filled with details.recommendations,
 * where choosing an entry hands it to nav.open.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlato.valflix.tmdb.Details

// TMDB recommendations shown as a shelf; picking one opens it.
@Composable
fun LazyItemScope.RecommendationsRow(details: Details, nav: Nav) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Puts a 6dp gap between this shelf and the item above it.
        Spacer(Modifier.height(6.dp))
        // The picked entry goes to nav.open unchanged.
        ShelfRow("More Like This", details.recommendations, onClick = { nav.open(it) })
    }
}
