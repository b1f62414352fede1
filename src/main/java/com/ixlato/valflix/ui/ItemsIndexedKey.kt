package com.ixlato.valflix.ui

import com.ixlato.valflix.tmdb.MediaItem

// synthesized from ShelfRow (itemsIndexed) — see ComponentsExternalSyntheticLambda2
internal class ItemsIndexedKey(
    private val key: (Int, MediaItem) -> Any,
    private val items: List<MediaItem>
) : Function1<Int, Any> {
    /**
     * The index must be within items. Keys must be unique across the row.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
