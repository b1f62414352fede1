/*
 * Draws the Library tab's MDBList row. MdbListsRow keeps the latest lists in one remembered
 * MutableState and passes it to a new LibraryRowContent, which draws a title above a horizontal
 * lazy row. Each list becomes a LibraryRowItem card keyed by its id. Selecting a card pushes a
 * Grid screen whose source string is built from that id.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixlato.valflix.accounts.MdbList

// Library tab section: a titled row of the user's MDBList lists.
internal class LibraryRowContent(
    private val layout: Layout,
    private val nav: Nav,
    private val lists: MutableState<List<MdbList>>,
) {
    /**
     * Reads lists.value during composition, so putting a new list into the shared state recomposes
     * this row.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "MDBList Lists",
                modifier = Modifier.padding(start = layout.edge, top = 4.dp),
                color = VF.text,
                fontSize = layout.rowTitle,
                fontWeight = FontWeight.SemiBold,
            )
            // The horizontal padding is layout.edge, the same as the title's start inset, so the
            // first card lines up under the title.
            LazyRow(
                contentPadding = PaddingValues(horizontal = layout.edge, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(layout.gap),
            ) {
                // Dedupe by id so each list appears once and keys stay unique.
                items(lists.value.distinctBy { it.id }, key = { it.id }) { list ->
                    LibraryRowItem(list, nav, layout, list.id)
                }
            }
        }
    }
}

/** The Library tab's "MDBList Lists" row for [lists]. */
@Composable
fun LazyItemScope.MdbListsRow(lists: List<MdbList>, layout: Layout, nav: Nav) {
    // The same state object across recompositions, holding the latest lists.
    val state = remember { mutableStateOf(lists) }.apply { value = lists }
    // A new LibraryRowContent is built on every recomposition and only the state object persists.
    // Invoking it with this passes the item scope along.
    LibraryRowContent(layout, nav, state)(this)
}

/** A card for one MDBList list (name, item count); it opens the list as a poster grid. */
@Composable
fun LibraryRowItem(list: MdbList, nav: Nav, layout: Layout, id: String) {
    // The grid source is "mdblist:" followed by the id, so id 42 gives "mdblist:42". The card is
    // layout.cardWidth wide, and its height is 9/16 of that width.
    Focusable(
        onClick = { nav.push(Screen.Grid(list.name, "mdblist:$id")) },
        modifier = Modifier.width(layout.cardWidth).aspectRatio(16f / 9f),
    ) { focused ->
        Column(
            Modifier.fillMaxSize().background(if (focused) VF.glassStrong else VF.glass).padding(12.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // A long name stops at two lines, so the text stays inside the fixed-height card.
            Text(list.name, color = VF.text, fontSize = layout.cardTitle, fontWeight = FontWeight.SemiBold, maxLines = 2)
            // Shows the count as it is given, so a count of 12 reads "12 titles".
            Text("${list.count} titles", color = VF.textDim, fontSize = layout.small)
        }
    }
}
