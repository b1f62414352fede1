package com.ixlato.valflix.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.ixlato.valflix.tmdb.MediaItem

class PosterGridSpan(
    private val span: LazyGridItemSpanScope.(MediaItem) -> GridItemSpan,
    private val items: List<MediaItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Runs the caller's span lambda in the grid's span scope for the poster at index p2.
     */
    override fun invoke(
        p1: LazyGridItemSpanScope,
        p2: Int,
    ) = p1.span(items[p2])
}
