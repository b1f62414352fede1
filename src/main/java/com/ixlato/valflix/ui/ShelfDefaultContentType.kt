package com.ixlato.valflix.ui

// Default contentType for the shelves' items: none.
class ShelfDefaultContentType : (Any) -> Any? {
    /**
     * Null puts every shelf into one shared content type.
     */
    override fun invoke(item: Any) = null
}
