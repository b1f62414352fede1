/*
 * Maps a list index to the key computed from that index and its shelf.
 */
package com.ixlato.valflix.ui

import com.ixlato.valflix.tmdb.Shelf

private class ShelfListKey(
    private val key: (Int, Shelf) -> Any,
    private val items: List<Shelf>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
