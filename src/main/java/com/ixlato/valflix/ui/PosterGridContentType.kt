/*
 * Turns a per-item content type lambda into the index-based form a lazy grid takes, by looking up
 * items[index].
 */
package com.ixlato.valflix.ui

import com.ixlato.valflix.tmdb.MediaItem

class PosterGridContentType(
    private val contentType: (MediaItem) -> Any?,
    private val items: List<MediaItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
