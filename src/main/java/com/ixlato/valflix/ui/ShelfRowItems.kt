package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.ixlato.valflix.tmdb.MediaItem

// The LazyRow content of ShelfRow: a ShelfRowItemContent card for each item.
internal class ShelfRowItems(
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
) : (LazyListScope) -> Unit {
    /**
     * Every captured value is passed through unchanged, so the content always reflects the values
     * given at construction.
     */
    override fun invoke(scope: LazyListScope) = scope.itemsIndexed(items, key = { _, it -> it.key() }) { index, _ ->
        with(ShelfRowItemContent(
            items, restoreKey, firstCard, onFirstCardAttached, usePosters,
            layout, onClick, onFocus, progressOf, firstAttached
        )) { invoke(index) }
    }
}
