package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.ixlato.valflix.tmdb.MediaItem

class PosterGridSpan(
    private val span: LazyGridItemSpanScope.(MediaItem) -> GridItemSpan,
    private val items: List<MediaItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Runs the caller's span lambda in the grid's span scope for the poster at the given index.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ) = scope.span(items[index])
}
