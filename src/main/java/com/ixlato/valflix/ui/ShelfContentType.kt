/*
 * Turns a per-shelf content type lambda into an index-based one over items.
 */
package com.ixlato.valflix.ui

import com.ixlato.valflix.tmdb.Shelf

class ShelfContentType(
    private val contentType: (Shelf) -> Any?,
    private val items: List<Shelf>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
