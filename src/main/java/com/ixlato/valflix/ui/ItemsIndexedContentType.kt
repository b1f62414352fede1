package com.ixlato.valflix.ui

import com.ixlato.valflix.tmdb.MediaItem

// synthesized from ShelfRow (itemsIndexed) — see ComponentsExternalSyntheticLambda2
internal class ItemsIndexedContentType(
    private val items: List<MediaItem>
) : Function1<Int, Any?> {
    // All items share the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Still throws for an out-of-range index, though the item is unused.
        items[index]
        return null
    }
}
