package com.ixlato.valflix.ui

import com.ixlato.valflix.tmdb.MediaItem

// The item key of ShelfRow's itemsIndexed; see ShelfRowItems
internal class ItemsIndexedKey(
    private val key: (Int, MediaItem) -> Any,
    private val items: List<MediaItem>
) : (Int) -> Any {
    /**
     * The index must be within items. Keys must be unique across the row.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
