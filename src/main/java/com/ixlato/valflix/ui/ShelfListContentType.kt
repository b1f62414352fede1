/*
 * Every index gets content type null, so all shelf rows share one type.
 */
package com.ixlato.valflix.ui

import com.ixlato.valflix.tmdb.Shelf

private class ShelfListContentType(
    private val items: List<Shelf>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? { items[i]; return null }
}
