/*
 * Draws the poster at a grid index as a PosterCard that is layout.posterWidth wide. The click
 * handler is remembered per onClick and item, so the same handler object is reused until either
 * one changes.
 */
package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlato.valflix.tmdb.MediaItem

class PosterGridItem(
    private val items: List<MediaItem>,
    private val layout: Layout,
    private val onClick: (MediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        PosterCard(
            item = item,
            width = layout.posterWidth,
            onClick = remember(onClick, item) { PosterClickHandler(onClick, item) },
        )
    }
}
