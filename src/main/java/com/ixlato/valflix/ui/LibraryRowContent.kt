package com.ixlato.valflix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
     * Reads lists.value during composition, so replacing the list recomposes this section. An
     * empty list still shows the title above an empty row.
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
            // Edge padding sits inside the scroll area. The first list lines up with the title's
            // start, yet items can still scroll out to the screen edge.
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
