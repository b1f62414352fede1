/*
 * Turns a per-item key lambda into an index-based key function over items.
 */
package com.ixlato.valflix.ui

import com.ixlato.valflix.tmdb.MediaItem

class PosterGridKey(
    private val key: (MediaItem) -> Any,
    private val items: List<MediaItem>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
