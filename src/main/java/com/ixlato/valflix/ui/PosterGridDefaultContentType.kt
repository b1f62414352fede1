package com.ixlato.valflix.ui

import com.ixlato.valflix.tmdb.MediaItem

// Default contentType for the poster grid's items: none.
class PosterGridDefaultContentType : (MediaItem) -> Any? {
    /**
     * Null groups all posters under one content type.
     */
    override fun invoke(item: MediaItem) = null
}
