package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.ixlato.valflix.tmdb.MediaItem

// synthesized from ShelfRow → shelfContent — see ShelfRowItemContent
internal class ComponentsExternalSyntheticLambda2(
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
) : Function1<Any, Any?> {
    /**
     * The cast throws ClassCastException for any scope other than a LazyListScope. Every captured
     * value is passed through unchanged, so the content always reflects the values given at
     * construction.
     */
    override fun invoke(scope: Any): Any? = (scope as LazyListScope).itemsIndexed(items, key = { _, it -> it.key() }) { index, _ ->
        with(ShelfRowItemContent(
            items, restoreKey, firstCard, onFirstCardAttached, usePosters,
            layout, onClick, onFocus, progressOf, firstAttached
        )) { invoke(index) }
    }
}
