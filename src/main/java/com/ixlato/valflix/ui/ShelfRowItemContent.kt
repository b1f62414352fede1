package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.ixlato.valflix.tmdb.MediaItem

// One card of ShelfRow's itemsIndexed; see ShelfRowItems
internal class ShelfRowItemContent(
    private val items: List<MediaItem>,
    private val restoreKey: String?,
    private val firstCard: FocusRequester,
    private val onFirstCardAttached: (Boolean) -> Unit,
    private val usePosters: Boolean,
    private val layout: Layout,
    private val onClick: (MediaItem) -> Unit,
    private val onFocus: (MediaItem) -> Unit,
    private val progressOf: (MediaItem) -> Float?,
    private val firstAttached: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // A null restoreKey never matches, so no card restores.
        val isRestore = restoreKey != null && restoreKey == item.key()
        // Each card can hold its own FocusRequester so focus can be restored
        // directly to the last-focused item when the row is revealed.
        val req = remember { FocusRequester() }
        // Attach the shared requester only to card 0; hand per-card requesters
        // to other cards that are being restored.
        val attachReq = when { index == 0 -> firstCard; isRestore -> req; else -> null }
        if (index == 0) {
            // Keyed on Unit, this runs once when card 0 enters composition. On dispose it clears
            // the flag, so firstAttached is true only while card 0 is composed.
            DisposableEffect(Unit) {
                firstAttached.value = true
                onFirstCardAttached(true)
                onDispose { firstAttached.value = false; onFirstCardAttached(false) }
            }
        }
        if (isRestore && attachReq != null) {
            RequestFocusOnce(attachReq)
        }
        if (usePosters) {
            PosterCard(item = item, width = layout.posterWidth,
                onClick = { onClick(item) }, onFocus = { onFocus(item) },
                requester = attachReq)
        } else {
            // progressOf is only consulted for landscape cards, so poster cards never show
            // progress.
            LandscapeCard(item = item, width = layout.cardWidth,
                onClick = { onClick(item) }, onFocus = { onFocus(item) },
                requester = attachReq, progress = progressOf(item))
        }
    }
}
