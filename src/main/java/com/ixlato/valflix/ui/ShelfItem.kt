/*
 * Draws one shelf row by index and provides rowSpec as LocalBringIntoViewSpec, so focus-driven
 * scrolling inside that row follows it instead of the inherited spec. ShelfRow wraps a single
 * shelf in a one-element list and draws index 0.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.ixlato.valflix.tmdb.Shelf

class ShelfItem(
    private val items: List<Shelf>,
    private val rowSpec: BringIntoViewSpec,
    private val nav: Nav,
) {
    /**
     * The opt-in is needed because LocalBringIntoViewSpec is marked as experimental foundation
     * API.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within items, or items[index] throws.
        val shelf = items[index]
        // Give the row its own bring-into-view spec.
        CompositionLocalProvider(LocalBringIntoViewSpec provides rowSpec) {
            ShelfRowContent(shelf, nav)
        }
    }
}

/** A Library row: [shelf] scrolled with [rowSpec]; its cards open the title's details. */
@Composable
fun LazyItemScope.ShelfRow(shelf: Shelf, rowSpec: BringIntoViewSpec, nav: Nav) = ShelfItem(listOf(shelf), rowSpec, nav)(this, 0)
