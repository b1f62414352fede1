/*
 * Turns a per-shelf key lambda into an index-based key function over items.
 */
package com.ixlato.valflix.ui

import com.ixlato.valflix.tmdb.Shelf

class ShelfKey(
    private val key: (Shelf) -> Any,
    private val items: List<Shelf>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
