package com.ixlato.valflix.ui

import com.ixlato.valflix.tmdb.MediaItem

// The item content type of ShelfRow's itemsIndexed; see ShelfRowItems
internal class ItemsIndexedContentType(
    private val items: List<MediaItem>
) : (Int) -> Any? {
    // All items share the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Still throws for an out-of-range index, though the item is unused.
        items[index]
        return null
    }
}
