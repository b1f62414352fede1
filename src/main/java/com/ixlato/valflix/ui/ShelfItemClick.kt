/*
 * Click handler that reports the shelf's title to onRowClick first, then passes the item to
 * onClick.
 */
package com.ixlato.valflix.ui

import com.ixlato.valflix.tmdb.MediaItem
import com.ixlato.valflix.tmdb.Shelf

private class ShelfItemClick(
    private val onRowClick: (String) -> Unit,
    private val shelf: Shelf,
    private val onClick: (MediaItem) -> Unit,
) : (MediaItem) -> Unit {
    override fun invoke(item: MediaItem) { onRowClick(shelf.title); onClick(item) }
}
