package com.ixlato.valflix.ui

import com.ixlato.valflix.tmdb.MediaItem

// Default progress lookup of ShelfRow: no progress for any item.
internal object ShelfRowNoProgress : (MediaItem) -> Nothing? {
    /**
     * Every item gets null, so landscape cards show no progress.
     */
    override fun invoke(it: MediaItem): Nothing? = null
}
