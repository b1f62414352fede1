/*
 * Composable lazy-list item content that draws the shelf at index i as a ShelfRow inside the
 * captured columnScope, with rowSpec provided as the bring-into-view spec for that row. A card
 * click first passes the shelf's title to onRowClick, then passes the item to onClick. When the
 * first card is placed, the Boolean it reports is written into firstOnPage under the shelf's
 * title, so other code reading the map can see it.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import com.ixlato.valflix.tmdb.MediaItem
import com.ixlato.valflix.tmdb.Shelf
import kotlinx.coroutines.CoroutineScope

private class ShelfListItemContent(
    private val items: List<Shelf>,
    private val rowSpec: BringIntoViewSpec,
    private val onRowClick: (String) -> Unit,
    private val onClick: (MediaItem) -> Unit,
    private val onFocus: (String) -> Unit,
    private val restoreRow: String?,
    private val restoreKey: String?,
    private val rows: List<Any?>,
    private val firstFocus: FocusRequester,
    private val firstCards: Map<String, Any>,
    private val columnScope: ColumnScope,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val focusManager: FocusManager,
    private val firstOnPage: SnapshotStateMap<String, Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Suppress("COMPOSE_APPLIER_CALL_MISMATCH")
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun invoke(itemScope: LazyItemScope, i: Int) {
        val shelf = items[i]
        // Cards in this row use rowSpec, not the inherited spec, when they request to be scrolled
        // into view.
        CompositionLocalProvider(LocalBringIntoViewSpec provides rowSpec) {
            // Only the row at index 0 receives firstFocus; every other row gets null, and so do
            // rows whose title differs from restoreRow.
            with(columnScope) {
                // The restore key applies to the row it came from, and the first card reports its
                // placement in firstOnPage.
                ShelfRow(shelf, onClick = { onRowClick(shelf.title); onClick(it) }, firstFocus = if (i == 0) firstFocus else null,
                    restoreKey = if (shelf.title == restoreRow) restoreKey else null, onFirstCardPlaced = { firstOnPage[shelf.title] = it })
            }
        }
    }
}
