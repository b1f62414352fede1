/*
 * Binds one MediaItem to a click callback, giving a no-argument handler that calls it.
 */
package com.ixlato.valflix.ui

import com.ixlato.valflix.tmdb.MediaItem

internal class PosterClickHandler(
    private val onClick: (MediaItem) -> Unit,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        onClick(item)
    }
}
